/*
 * Script result callback that logs a fixed error-level line rather than the value.
 */
package com.meltatec.CPC.activity

import android.util.Log

import com.tencent.smtt.sdk.ValueCallback

object LogValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        Log.e("222", "callbackString")
    }
}
