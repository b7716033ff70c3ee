/*
 * Hands an image URL, which may be null, to MediaSaver on whichever thread runs it.
 */
package app.home

import app.bootstrap.MediaSaver

class SaveImageRunnable(private val url: String?) : Runnable {
    override fun run() {
        MediaSaver.downloadImage(url)
    }
}
