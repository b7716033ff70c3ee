/*
 * Watches an EditText so that its leading icon and an optional clear button reflect whether it
 * holds text, and for type 5 rewrites phone input into 3-4-4 groups. All the work happens in
 * afterTextChanged. Empty text shows the default icon and hides the button, while non-empty text
 * shows the active icon and the button, then formats the text when the type is 5 and the text is
 * not an email. Only types 1 and 2 change the icon.
 */
package app.bootstrap

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.CPC.R
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * 输入框通用监听：按类型切换前缀图标、可选清除按钮显隐；
 * 类型 5 时将输入格式化为 3-4-4 分组的手机号。
 */
open class EditTextWatcher(
    var editText: AppCompatEditText,
    var type: Int
) : TextWatcher {

    /**
     * This stays null with the two-argument constructor, and then the visibility changes are
     * skipped.
     */
    var clearIcon: ImageView? = null

    constructor(editText: AppCompatEditText, type: Int, ivRemove: ImageView) : this(editText, type) {
        clearIcon = ivRemove
    }

    fun setDefaultIcon() {
        when (type) {
            1 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_logn_password_default,
                0, 0, 0
            )
            2 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_logn_enterprise_default,
                0, 0, 0
            )
        }
    }

    fun setActiveIcon() {
        when(type) {
            1 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_logn_password_selected,
                0, 0, 0
            )
            2 -> editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                R.drawable.ic_logn_enterprise_selected,
                0, 0, 0
            )
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        val newText = s.toString()
        if (newText.isEmpty()) {
            // 内容为空时恢复默认图标并隐藏清除按钮
            setDefaultIcon()
            clearIcon?.visibility = View.GONE
        } else {
            clearIcon?.visibility = View.VISIBLE
            setActiveIcon()
            // Text that StringUtils.isEmail accepts is left unformatted, so the same field can
            // also take an email.
            if (type == 5 && !StringUtils.isEmail(newText)) {
                formatPhone(editText, newText)
            }
        }
    }

    fun formatPhone(editText: EditText?, s: String?) {
        if (editText == null || s == null) return
        if (s.isEmpty()) return
        val sb = StringBuilder()
        var i = 0
        // Keeps only digits, up to 11 of them, and drops spaces and other characters; for example,
        // 138-1234 becomes 1381234.
        while (i < s.length && sb.length < 11) {
            val pattern: Pattern = Pattern.compile("^[0-9]*$")
            val matcher: Matcher = pattern.matcher(s[i].toString())
            if (s[i] != ' ' && matcher.matches()) {
                sb.append(s[i])
            }
            i++
        }

        /*
         * 至少输入了3个数字，则第三个数字后插入一个空格
         */
        if (sb.length > 3) {
            // For example, 13812345678 becomes 138 12345678 here and then 138 1234 5678 after the
            // second insert, while 1234 becomes 123 4.
            sb.insert(3, ' ')
        }

        /*
         * 至少输入了8个字符（包括空格），则第八个字符后插入一个空格
         */
        if (sb.length > 8) {
            // Position 8 counts the space already inserted, so the second space falls after the
            // seventh digit.
            sb.insert(8, ' ')
        }

        // setText re-enters afterTextChanged, and this comparison ends the loop because the second
        // pass finds the text already formatted.
        if (sb.toString() != s) {
            editText.setText(sb.toString()) // 设置过滤后的数字
            val space = sb.length // 此时数字的长度
            // The cursor is always placed at the end, so even an edit in the middle moves it
            // there.
            editText.setSelection(space) // 将光标移到最后
        }
    }
}
