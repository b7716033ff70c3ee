package kotlinx.android.synthetic.main.guide_pages_3.view

import android.view.View
import com.meltatec.CPC.R
import com.meltatec.CPC.view.StateButton

// Views of layout guide_pages_3, found by id as the Kotlin Android Extensions plugin did (on an inflated page view).
val View.stb_skip3: StateButton get() = findViewById<StateButton>(R.id.stb_skip3)!!
