/*
 * Receives the result of the page refresh call with data and ignores it.
 */
package app.home

import com.tencent.smtt.sdk.ValueCallback

object RefreshWithUrlCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
