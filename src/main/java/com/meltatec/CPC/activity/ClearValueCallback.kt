/*
 * Script result callback that drops whatever value the WebView returns.
 */
package com.meltatec.CPC.activity

import com.tencent.smtt.sdk.ValueCallback

object ClearValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        //没有处理
    }
}
