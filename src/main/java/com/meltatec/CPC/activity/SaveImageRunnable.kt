/*
 * Downloads the image whose URL the shared ref holds at run time, not at construction.
 */
package com.meltatec.CPC.activity

import app.bootstrap.MediaSaver

import kotlin.jvm.internal.Ref

class SaveImageRunnable(private val imageUrl: Ref.ObjectRef<String>) : Runnable {
    override fun run() {
        MediaSaver.downloadImage(imageUrl.element)
    }
}
