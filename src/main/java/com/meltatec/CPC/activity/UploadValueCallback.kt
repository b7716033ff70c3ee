package com.meltatec.CPC.activity

import com.tencent.smtt.sdk.ValueCallback

/**
 * Script callback for the page's image upload answer whose result is ignored.
 */
object UploadValueCallback : ValueCallback<String> {
    /**
     * Nothing is done with the value the script returns.
     */
    override fun onReceiveValue(value: String?) {
        // No-op.
    }
}
