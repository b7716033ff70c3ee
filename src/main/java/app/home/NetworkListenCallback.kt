/*
 * Receives the result of the page's own network-state callback and ignores it.
 */
package app.home

import com.tencent.smtt.sdk.ValueCallback

object NetworkListenCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
