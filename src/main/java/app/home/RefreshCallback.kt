/*
 * Receives the result of the no-argument page refresh call and ignores it.
 */
package app.home

import com.tencent.smtt.sdk.ValueCallback

object RefreshCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
