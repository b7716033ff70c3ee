package com.meltatec.CPC.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import com.meltatec.CPC.R
import com.meltatec.CPC.view.CrowView

/**
 * Country dialling code picker. The caller passes the codes and names ("countryCodeSum",
 * "countryNameSum"); the chosen code and its index are stored (MOBILE_AREA_CODE,
 * MOBILE_CODE_COUNTRY) and the caller reads them again when it resumes.
 */
class MobileNumberSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val codes = intent.getStringArrayListExtra("countryCodeSum") ?: ArrayList()
        val names = intent.getStringArrayListExtra("countryNameSum") ?: ArrayList()
        val rows = ArrayList<String>()
        for (i in codes.indices) {
            // When names is shorter than codes, the row shows only the code.
            val name = if (i < names.size) names[i] else ""
            rows.add(name + "  " + codes[i])
        }

        setContentView(R.layout.activity_titled)
        findViewById<CrowView>(R.id.iv_back).setOnItemSelectListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = "国家和地区 / Country"

        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        listView.setOnItemClickListener { _, _, position, _ ->
            SpUtils.putString(PrefKeys.MOBILE_AREA_CODE, codes[position])
            SpUtils.putInt(PrefKeys.MOBILE_CODE_COUNTRY, position)
            // No result intent is set; the caller reads both values from the preferences when it
            // resumes.
            finish()
        }
        findViewById<FrameLayout>(R.id.fl_content).addView(listView)
    }
}
