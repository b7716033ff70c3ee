package kotlinx.android.synthetic.main.activity_guide

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.meltatec.CPC.R
import com.meltatec.CPC.view.StateButton

// Views of layout activity_guide, found by id as the Kotlin Android Extensions plugin did.
val Activity.viewPager: ViewPager get() = findViewById<ViewPager>(R.id.viewPager)!!
/**
 * Looked up on every read; the activity must show activity_guide, or !! throws.
 */
val Activity.stb_skip: StateButton get() = findViewById<StateButton>(R.id.stb_skip)!!
val Activity.stb_now: StateButton get() = findViewById<StateButton>(R.id.stb_now)!!
