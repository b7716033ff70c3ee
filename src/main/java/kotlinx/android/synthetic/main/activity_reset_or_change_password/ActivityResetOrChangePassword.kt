/*
 * Each property looks up one view of the activity_reset_or_change_password layout by id on every
 * read, and !! turns a missing view into a NullPointerException.
 */
package kotlinx.android.synthetic.main.activity_reset_or_change_password

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.CPC.R
import com.meltatec.CPC.view.StateButton

// Views of layout activity_reset_or_change_password, found by id as the Kotlin Android Extensions plugin did.
val Activity.iv_back: ImageView get() = findViewById<ImageView>(R.id.iv_back)!!
val Activity.et_phone: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_phone)!!
/**
 * R.id.iv_remove_phone is one id shared with other layouts; the type argument only decides the
 * cast, so a view of another class under that id throws ClassCastException.
 */
val Activity.iv_remove_phone: ImageView get() = findViewById<ImageView>(R.id.iv_remove_phone)!!
val Activity.et_sms_code: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_sms_code)!!
val Activity.stb_send_sms: StateButton get() = findViewById<StateButton>(R.id.stb_send_sms)!!
val Activity.et_set_new_password: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_set_new_password)!!
val Activity.iv_password_yes: ImageView get() = findViewById<ImageView>(R.id.iv_password_yes)!!
val Activity.tv_norm_content: TextView get() = findViewById<TextView>(R.id.tv_norm_content)!!
val Activity.stb_login: StateButton get() = findViewById<StateButton>(R.id.stb_login)!!
val Activity.tv_return_login: TextView get() = findViewById<TextView>(R.id.tv_return_login)!!
