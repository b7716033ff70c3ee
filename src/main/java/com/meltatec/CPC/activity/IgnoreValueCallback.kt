/*
 * Script result callback that discards the received value without any action.
 */
package com.meltatec.CPC.activity

import com.tencent.smtt.sdk.ValueCallback

object IgnoreValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
