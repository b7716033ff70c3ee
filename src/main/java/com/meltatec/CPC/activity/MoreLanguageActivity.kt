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
import app.bootstrap.I18nUtils
import app.bootstrap.SpUtils
import com.meltatec.CPC.view.CrowView

/**
 * Language choice from the login screen: follow the system, English or Chinese. The choice is
 * stored as "morelang" (what the screens read) and as I18nUtils' index, the app's locale is
 * switched, and the login screen is opened again in the new language.
 */
class MoreLanguageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        val header = LinearLayout(this)
        header.gravity = Gravity.CENTER_VERTICAL
        val back = CrowView(this)
        back.setOnItemSelectListener { finish() }
        header.addView(back)
        val title = TextView(this)
        title.text = "语言 / Language"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.addView(title)
        root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())

        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, LANGUAGE_NAMES)
        val current = LANGUAGE_KEYS.indexOf(SpUtils.getString("morelang"))
        listView.setItemChecked(if (current >= 0) current else 0, true)
        listView.setOnItemClickListener { _, _, position, _ -> chooseLanguage(position) }
        root.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
    }

    private fun chooseLanguage(position: Int) {
        SpUtils.putString("morelang", LANGUAGE_KEYS[position])
        val lang = LANGUAGE_INDEXES[position]
        if (!I18nUtils.isSameLanguage(this, lang)) {
            I18nUtils.setLocale(this, lang)
            I18nUtils.saveLanguage(this, lang)
            I18nUtils.navigateAfterLanguageChange(this)
        } else {
            I18nUtils.saveLanguage(this, lang)
        }
        finish()
    }

    companion object {
        private val LANGUAGE_NAMES = arrayOf("跟随系统 / System", "English", "简体中文")
        /** Values of "morelang", as HomeActivity stores them. */
        private val LANGUAGE_KEYS = arrayOf("system", "english", "chinese")
        /** I18nUtils indexes: 0 system, 1 English, 2 Chinese. */
        private val LANGUAGE_INDEXES = intArrayOf(0, 1, 2)
    }
}
