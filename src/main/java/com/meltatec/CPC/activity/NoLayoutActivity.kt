package com.meltatec.CPC.activity

import android.app.Activity
import android.os.Bundle

/**
 * Opened for a notification without a page while the app is in the foreground: it shows nothing
 * and closes at once, which brings the app's task to the front as it was.
 */
class NoLayoutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes before any content is set, so nothing is ever drawn.
        finish()
    }
}
