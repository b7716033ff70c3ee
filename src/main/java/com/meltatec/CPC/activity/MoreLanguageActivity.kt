package com.meltatec.CPC.activity

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.bootstrap.I18nUtils
import app.bootstrap.SpUtils
import com.meltatec.CPC.R
import com.meltatec.CPC.view.CrowView

/**
 * Language choice from the login screen: follow the system, English or Chinese. The choice is
 * stored as "morelang" (what the screens read) and as I18nUtils' index, the app's locale is
 * switched, and the login screen is opened again in the new language.
 */
class MoreLanguageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        findViewById<CrowView>(R.id.iv_back).setOnItemSelectListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = "语言 / Language"

        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, LANGUAGE_NAMES)
        // An unset or unknown value checks the first row, "system".
        val current = LANGUAGE_KEYS.indexOf(SpUtils.getString("morelang"))
        listView.setItemChecked(if (current >= 0) current else 0, true)
        listView.setOnItemClickListener { _, _, position, _ -> chooseLanguage(position) }
        findViewById<FrameLayout>(R.id.fl_content).addView(listView)
    }

    private fun chooseLanguage(position: Int) {
        // A row's position indexes all three arrays in the companion, so they must keep the same
        // length and order.
        SpUtils.putString("morelang", LANGUAGE_KEYS[position])
        // Maps the row to I18nUtils' index; the mapping is currently position for position.
        I18nUtils.applyLanguage(this, LANGUAGE_INDEXES[position])
        finish()
    }

    companion object {
        /**
         * Display names, in the same order as LANGUAGE_KEYS and LANGUAGE_INDEXES.
         */
        private val LANGUAGE_NAMES = arrayOf("跟随系统 / System", "English", "简体中文")
        /** Values of "morelang", as HomeActivity stores them. */
        private val LANGUAGE_KEYS = arrayOf("system", "english", "chinese")
        /** I18nUtils indexes: 0 system, 1 English, 2 Chinese. */
        private val LANGUAGE_INDEXES = intArrayOf(0, 1, 2)
    }
}
