package app.bootstrap

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream

object WxShareUtils {

    /**
     * Thumbnail edge in pixels. The picture is stretched to a 150 x 150 square whatever its aspect
     * ratio.
     */
    private const val THUMB_SIZE = 150

    /**
     * Shares to a WeChat chat: a link card (title, content, url) when url is set, otherwise the
     * picture given as Base64 in pictureStr. The thumbnail is made from pictureStr when present.
     * image (the picture's address) and token are not needed by the SDK request.
     */
    @JvmStatic
    fun share(
        activity: Activity, appId: String, image: String?, title: String?, content: String?,
        url: String?, token: String?, pictureStr: String?
    ) {
        // true makes the SDK check the app signature.
        val api = WXAPIFactory.createWXAPI(activity, appId, true)
        api.registerApp(appId)
        // Decoded once because the picture is both the shared image and the link card's thumbnail.
        val picture = decodeBase64(pictureStr)
        val message: WXMediaMessage
        if (!url.isNullOrEmpty()) {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = url
            message = WXMediaMessage(webpage)
            message.title = title
            message.description = content
        } else {
            // With no url and no decodable picture, nothing is sent.
            if (picture == null) return
            message = WXMediaMessage(WXImageObject(picture))
        }
        if (picture != null) {
            val thumb = Bitmap.createScaledBitmap(picture, THUMB_SIZE, THUMB_SIZE, true)
            message.thumbData = toBytes(thumb)
        }
        val req = SendMessageToWX.Req()
        // The transaction only has to differ between requests. The "webpage" prefix is also used
        // for image shares.
        req.transaction = "webpage" + System.currentTimeMillis()
        req.message = message
        // WXSceneSession sends to a single chat, not to moments or favourites.
        req.scene = SendMessageToWX.Req.WXSceneSession
        api.sendReq(req)
    }

    /** Accepts plain Base64 or a data URL ("data:image/png;base64,..."). */
    private fun decodeBase64(data: String?): Bitmap? {
        if (data.isNullOrEmpty()) return null
        return try {
            // substringAfter returns the whole string when "base64," is absent, so plain Base64
            // passes through unchanged.
            val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun toBytes(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // JPEG at quality 85 drops any transparency in the thumbnail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray()
    }
}
