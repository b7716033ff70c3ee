package com.meltatec.CPC.activity

import com.tencent.smtt.sdk.ValueCallback

/**
 * Script callback for rotation whose result is ignored.
 */
object RotationNoOpValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // No-op.
    }
}
