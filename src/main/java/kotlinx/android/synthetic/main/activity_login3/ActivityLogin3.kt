/*
 * Each property finds one view of the activity_login3 layout in the receiving activity by its id,
 * calling findViewById again on every read and throwing NullPointerException through !! when the
 * current content view lacks that id. Import this package only in an activity showing that layout,
 * because sibling packages declare the same names for other layouts.
 */
package kotlinx.android.synthetic.main.activity_login3

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.CPC.R
import com.meltatec.CPC.view.StateButton

// Views of layout activity_login3, found by id as the Kotlin Android Extensions plugin did.
val Activity.more_language: TextView get() = findViewById<TextView>(R.id.more_language)!!
val Activity.iv_logo: ImageView get() = findViewById<ImageView>(R.id.iv_logo)!!
/**
 * et_start_pic is typed as an ImageView, not as a text field.
 */
val Activity.et_start_pic: ImageView get() = findViewById<ImageView>(R.id.et_start_pic)!!
val Activity.select_phone_number: TextView get() = findViewById<TextView>(R.id.select_phone_number)!!
val Activity.select_pic: ImageView get() = findViewById<ImageView>(R.id.select_pic)!!
/**
 * iv_user is an AppCompatEditText, an editable field; each read searches the view tree again, so
 * hold it in a local when it is used repeatedly.
 */
val Activity.iv_user: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.iv_user)!!
val Activity.iv_remove_phone: ImageView get() = findViewById<ImageView>(R.id.iv_remove_phone)!!
val Activity.et_login_enterprise_code: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_login_enterprise_code)!!
val Activity.view5: View get() = findViewById<View>(R.id.view5)!!
val Activity.et_password: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_password)!!
val Activity.iv_password_yes: ImageView get() = findViewById<ImageView>(R.id.iv_password_yes)!!
val Activity.tv_error: TextView get() = findViewById<TextView>(R.id.tv_error)!!
val Activity.stb_login: StateButton get() = findViewById<StateButton>(R.id.stb_login)!!
val Activity.tv_forget_password: TextView get() = findViewById<TextView>(R.id.tv_forget_password)!!
val Activity.tv_enterprise_add: TextView get() = findViewById<TextView>(R.id.tv_enterprise_add)!!
val Activity.tv_chang_login: TextView get() = findViewById<TextView>(R.id.tv_chang_login)!!
val Activity.tv_account_switch: TextView get() = findViewById<TextView>(R.id.tv_account_switch)!!
val Activity.tv_login_agree_select: TextView get() = findViewById<TextView>(R.id.tv_login_agree_select)!!
val Activity.tv_login_agree: TextView get() = findViewById<TextView>(R.id.tv_login_agree)!!
val Activity.loginProgressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.loginProgressBar)!!
