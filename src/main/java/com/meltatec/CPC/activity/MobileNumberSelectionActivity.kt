package com.meltatec.CPC.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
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
            val name = if (i < names.size) names[i] else ""
            rows.add(name + "  " + codes[i])
        }

        val density = resources.displayMetrics.density
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val header = LinearLayout(this)
        header.gravity = Gravity.CENTER_VERTICAL
        val back = CrowView(this)
        back.setOnItemSelectListener { finish() }
        header.addView(back)
        val title = TextView(this)
        title.text = "国家和地区 / Country"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.addView(title)
        root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())

        val listView = ListView(this)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
        listView.setOnItemClickListener { _, _, position, _ ->
            SpUtils.putString(PrefKeys.MOBILE_AREA_CODE, codes[position])
            SpUtils.putInt(PrefKeys.MOBILE_CODE_COUNTRY, position)
            finish()
        }
        root.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
    }
}
