/*
 * Saves images to shared external storage, asks the media scanner to index each saved file and
 * reports the outcome with a toast. An address starting with http is fetched, decoded to a Bitmap
 * and re-encoded into a file. Any other string is treated as a data URL: the part after its first
 * comma is Base64-decoded and written as raw bytes. Files are named by the current time in
 * milliseconds, so two saves within the same millisecond write to the same file.
 */
package app.bootstrap

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.meltatec.CPC.MyApplication
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MediaSaver {

    companion object {

        fun saveBitmap(bitmap: Bitmap) {
            // mkdir creates only this last folder level and its result is not checked, so a
            // missing parent surfaces later as FileNotFoundException when the stream opens.
            val path = File(Environment.getExternalStorageDirectory(), "智慧政协")
            if (!path.exists()) {
                path.mkdir()
            }
            val time = System.currentTimeMillis().toString()
            val fileName = "$time.png"
            val photo = File(path, fileName)
            try {
                val fos = FileOutputStream(photo)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
                // * 通知图库刷新
                notifyMediaScanner(photo)
            } catch (e: IOException) {
                e.printStackTrace()
                ToastUtils.show("保存失败")
            }
        }

        fun downloadImage(urlStr: String?) {
            try {
                // A null address is turned into a NullPointerException so that the catch below
                // reports it with the same failure toast as any other error.
                if (urlStr == null) {
                    throw NullPointerException()
                }

                // Anything not starting with http, such as a data:image/png;base64,... string, is
                // handled as inline Base64.
                if (!urlStr.startsWith("http")) {
                    //* 如果是 base64
                    saveBase64File(urlStr)
                    return
                }

                val url = URL(urlStr)
                val urlConnection = url.openConnection() as HttpURLConnection
                // Reading contentLength already opens the connection, so the later connect() call
                // adds nothing.
                val fileSize = urlConnection.contentLength
                urlConnection.connect()
                val inputStream: InputStream = urlConnection.inputStream
                // contentLength is -1 when the server does not send it, and BufferedInputStream
                // rejects a size that is not positive, so the default size is used then.
                val bis = if (fileSize > 0) BufferedInputStream(inputStream, fileSize) else BufferedInputStream(inputStream)
                // decodeStream returns null for data it cannot decode; in that case nothing is
                // saved and no toast is shown.
                val bitmap = BitmapFactory.decodeStream(bis)
                bis.close()
                inputStream.close()
                bitmap?.let { saveBitmap(it) }

            } catch (e: Exception) {
                ToastUtils.show("保存失败")
                e.printStackTrace()
            }
        }

        fun saveBase64File(base64DataStr: String) {
            // When there is no comma, indexOf returns -1, so idx is 0 and the whole string is
            // decoded. For a data:...;base64,payload string, idx points just past the comma.
            val idx = base64DataStr.indexOf(",") + 1
            val base64Data = base64DataStr.substring(idx, base64DataStr.length)
            val path = File(Environment.getExternalStorageDirectory(), "智慧政协")
            if (!path.exists()) {
                path.mkdir()
            }
            val time = System.currentTimeMillis().toString()
            val photo = File(path, "$time.png")

            // Base64.decode throws IllegalArgumentException on malformed input, and this call sits
            // outside the try, so that exception reaches the caller.
            val bytes: ByteArray = Base64.decode(base64Data, Base64.DEFAULT)
            // Has no effect: the sum is computed and discarded
            for (i in bytes.indices) {
                if (bytes[i] < 0) {
                    bytes[i] + 256
                }
            }

            try {
                val fileOutputStream = FileOutputStream(photo)
                fileOutputStream.write(bytes)
                fileOutputStream.flush()
                fileOutputStream.close()
                // * 通知图库刷新
                notifyMediaScanner(photo)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ToastUtils.show("保存失败FileNotFoundException")
            } catch (e: IOException) {
                e.printStackTrace()
                ToastUtils.show("保存失败")
            }
        }

        /**
         * When the application context is null, the elvis operator throws NullPointerException;
         * the success toast appears only after the broadcast is sent.
         */
        fun notifyMediaScanner(photo: File) {
            val appContext = MyApplication.getAppContext()
            appContext?.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)))
                ?: throw NullPointerException()
            ToastUtils.show("保存成功")
        }

        /**
         * Follows the same decode-and-write path as saveBase64File but uses a different folder and
         * shows no success toast. It returns the saved file's path, or null after a write error.
         */
        fun saveBase64Image(base64DataStr: String): String? {
            val idx = base64DataStr.indexOf(",") + 1
            val base64Data = base64DataStr.substring(idx, base64DataStr.length)
            val path = File(Environment.getExternalStorageDirectory(), "SavedImages")
            if (!path.exists()) {
                path.mkdir()
            }
            val time = System.currentTimeMillis().toString()
            val photo = File(path, "$time.png")
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            // Has no effect: the sum is computed and discarded
            for (i in bytes.indices) {
                if (bytes[i] < 0) {
                    bytes[i] + 256
                }
            }
            try {
                val fileOutputStream = FileOutputStream(photo)
                fileOutputStream.write(bytes)
                fileOutputStream.flush()
                fileOutputStream.close()
                // * 通知图库刷新
                MyApplication.getAppContext()?.sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photo)
                    )
                ) ?: throw NullPointerException()
                return photo.toString()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                ToastUtils.show("保存失败FileNotFoundException")
            } catch (e: IOException) {
                e.printStackTrace()
                ToastUtils.show("保存失败")
            }
            return null
        }
    }

}
