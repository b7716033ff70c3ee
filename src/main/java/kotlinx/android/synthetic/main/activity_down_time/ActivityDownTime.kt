package kotlinx.android.synthetic.main.activity_down_time

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import com.meltatec.CPC.R

// Views of layout activity_down_time, found by id as the Kotlin Android Extensions plugin did.
val Activity.okBtn: Button get() = findViewById<Button>(R.id.okBtn)!!
/**
 * Each read runs findViewById again; !! throws when the shown layout lacks the id.
 */
val Activity.contentTv: TextView get() = findViewById<TextView>(R.id.contentTv)!!
val Activity.timeTv: TextView get() = findViewById<TextView>(R.id.timeTv)!!
