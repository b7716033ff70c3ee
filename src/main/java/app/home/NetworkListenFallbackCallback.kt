/*
 * Receives the result of the fallback listenInternet call and ignores it.
 */
package app.home

import com.tencent.smtt.sdk.ValueCallback

object NetworkListenFallbackCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
