/*
 * Each property looks up a view of activity_verification_code_password by id on every read, with
 * !! throwing NullPointerException if the id is missing from the shown layout.
 */
package kotlinx.android.synthetic.main.activity_verification_code_password

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.CPC.R
import com.meltatec.CPC.view.StateButton

// Views of layout activity_verification_code_password, found by id as the Kotlin Android Extensions plugin did.
val Activity.vp_iv_back: ImageView get() = findViewById<ImageView>(R.id.vp_iv_back)!!
/**
 * Reads R.id.et_start_pic as an ImageView, the same type the activity_login3 package gives that
 * id.
 */
val Activity.et_start_pic: ImageView get() = findViewById<ImageView>(R.id.et_start_pic)!!
val Activity.et_code: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_code)!!
val Activity.iv_remove_phone: ImageView get() = findViewById<ImageView>(R.id.iv_remove_phone)!!
val Activity.stb_send_sms: StateButton get() = findViewById<StateButton>(R.id.stb_send_sms)!!
val Activity.et_login_enterprise_code: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_login_enterprise_code)!!
val Activity.et_password: AppCompatEditText get() = findViewById<AppCompatEditText>(R.id.et_password)!!
val Activity.iv_password_yes: ImageView get() = findViewById<ImageView>(R.id.iv_password_yes)!!
val Activity.tv_error: TextView get() = findViewById<TextView>(R.id.tv_error)!!
/**
 * stb_login is a StateButton here and in the other layout packages that declare it, so those casts
 * agree.
 */
val Activity.stb_login: StateButton get() = findViewById<StateButton>(R.id.stb_login)!!
