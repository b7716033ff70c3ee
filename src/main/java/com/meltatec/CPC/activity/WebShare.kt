package com.meltatec.CPC.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.meltatec.CPC.view.X5WebView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.net.URL

/**
 * The pages' share commands for WebViewActivity and HomeActivity: systemShare opens the system
 * chooser with the text; shareMiniProgram / shareMiniProgramLinks send a WeChat chat card (a mini
 * program, or a web page link) through the WeChat SDK, with the icon as thumbnail. The JS callback,
 * when given, gets "1" once the share was handed on and "0" when WeChat refused the request.
 */
object WebShare {

    private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    private const val THUMB_SIZE = 150

    fun systemShare(activity: Activity, title: String?, desc: String?, url: String?, callback: String?, webView: X5WebView) {
        // Null and empty parts are dropped; title "A", desc null and url "u" give "A\nu".
        val text = listOf(title, desc, url).filter { !it.isNullOrEmpty() }.joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, title))
        // Answers "1" once the chooser opens, not when a target is picked.
        answer(webView, callback, true)
    }

    fun shareMiniProgram(
        activity: Activity, title: String?, desc: String?, url: String?, icon: String?,
        userName: String?, path: String?, callback: String?, webView: X5WebView
    ) {
        val miniProgram = WXMiniProgramObject()
        miniProgram.webpageUrl = url
        miniProgram.userName = userName
        miniProgram.path = path
        // Opens the released version of the mini program.
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        send(activity, miniProgram, title, desc, icon, callback, webView)
    }

    fun shareMiniProgramLinks(
        activity: Activity, title: String?, desc: String?, url: String?, icon: String?,
        userName: String?, path: String?, callback: String?, webView: X5WebView
    ) {
        val webpage = WXWebpageObject()
        webpage.webpageUrl = url
        // userName and path are not used; the card is a plain web page link.
        send(activity, webpage, title, desc, icon, callback, webView)
    }

    /** The icon is fetched off the main thread; the answer goes back to the page on it. */
    private fun send(
        activity: Activity, media: WXMediaMessage.IMediaObject, title: String?, desc: String?, icon: String?,
        callback: String?, webView: X5WebView
    ) {
        // A background thread, because loadThumb reads from the network, which the main thread
        // does not allow.
        Thread {
            val message = WXMediaMessage(media)
            message.title = title
            message.description = desc
            message.thumbData = loadThumb(icon)
            val api = WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true)
            api.registerApp(WECHAT_APP_ID)
            val req = SendMessageToWX.Req()
            // A time stamp keeps each request's transaction distinct.
            req.transaction = "share" + System.currentTimeMillis()
            req.message = message
            // Always a chat card, never another scene.
            req.scene = SendMessageToWX.Req.WXSceneSession
            // false when the SDK could not hand the request to WeChat; the page then gets "0".
            val sent = api.sendReq(req)
            // evaluateJavascript has to run on the main thread.
            activity.runOnUiThread { answer(webView, callback, sent) }
        }.start()
    }

    /** The icon address as a small JPEG, or null when there is none or it cannot be read. */
    private fun loadThumb(icon: String?): ByteArray? {
        if (icon.isNullOrEmpty()) return null
        return try {
            val bitmap = URL(icon).openStream().use { BitmapFactory.decodeStream(it) } ?: return null
            // Scaled to 150 by 150 whatever the aspect ratio, so non-square icons are stretched.
            val thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)
            val out = ByteArrayOutputStream()
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        } catch (e: Exception) {
            // Any failure (bad address, network, decoding) leaves the card without a thumbnail; it
            // is still sent.
            null
        }
    }

    private fun answer(webView: X5WebView, callback: String?, ok: Boolean) {
        if (!callback.isNullOrEmpty()) {
            // A callback "onShare" runs onShare("1") or onShare("0"); with a null or empty
            // callback nothing runs.
            webView.evaluateJavascript(callback + if (ok) "(\"1\")" else "(\"0\")", NoOpValueCallback)
        }
    }
}
