/*
 * Opens the system image picker as soon as the activity's data is initialized, turns the returned
 * Uri into a file path through the content resolver, compresses that image with Luban into a
 * folder on external storage, stores its Base64 text in SpUtils and finishes. The nested
 * photoselect companion serves a web page instead: it compresses every path of a list, uploads
 * each compressed file as a multipart part, and once the successful responses reach the list's
 * size it calls the page's JavaScript callback with a JSON array of the results. The companion's
 * maps, list and status are static, so every batch and every caller shares them.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.PictureModel
import com.meltatec.CPC.model.WebModel
import com.meltatec.CPC.networks.HashMapNull
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.view.X5WebView

import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.LanguageUtil
import app.bootstrap.SpUtils
import app.bootstrap.ToastUtils

import com.tencent.smtt.sdk.ValueCallback

import io.reactivex.disposables.CompositeDisposable

import io.reactivex.Observable
import io.reactivex.functions.Function

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap

import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * Calls run in this order: initData opens the picker, onActivityResult picks a handler by SDK
 * level, the handler resolves a path, and compressImage finishes the activity once compression
 * succeeds.
 */
class PhotoSelectActivity : BaseActivity() {

    /**
     * onActivityResult only acts on results that carry this code, so picks started under any other
     * code are ignored.
     */
    private val photoRequestCode: Int = 2

    class photoselect {
    companion object {
        /**
         * Only the response that completes a batch leaves the success value here, and onComplete
         * reads it to decide whether to wrap up the batch.
         */
        private var status: String = ""
        /**
         * Its size is the count of successful responses in the current batch, which sets both
         * where each result is inserted and when the batch is done.
         */
        private val partResults =  HashMap<MultipartBody.Part, String>()
        /**
         * Holds the compressed file for each source path, but only between compression success and
         * the upload call, because the entry is removed right after subscribing.
         */
        private val fileByPath = HashMap<String, File>()
        /**
         * Results are ordered by the arrival of responses, not by the order of the input list.
         */
        private val resultList: ArrayList<String> = arrayListOf()
        fun getFileMap(): HashMap<String, File> = fileByPath
        fun getPartResults(): HashMap<MultipartBody.Part, String> = partResults
        fun getStatus(): String = status
        fun getResultList(): ArrayList<String> = resultList
        fun setStatus(str: String){status = str}
        /**
         * Given to evaluateJavascript so that whatever the page's function returns is dropped.
         */
        private object NoOpValueCallback : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
            }
        }
        /**
         * Each launch() returns before its compression ends, so the loop only queues work and the
         * clears at the end run before any callback. The context must be a WebViewActivity,
         * because every callback casts it to reach the progress bar, and view must not be null
         * when the last response arrives.
         */
        fun compressAll(context: Context?, listpath: ArrayList<String>, view: X5WebView?, webModel: WebModel){
            Log.i("压缩前的顺序列表", "${listpath}")
            for (path in listpath){
                Log.i("开始压缩的顺序", "${path}")
                Luban.with(context).run {
                    load(path)
                    // The value is in kilobytes: Luban leaves files of 100 KB or less uncompressed
                    // and hands them to onSuccess as they are.
                    ignoreBy(100)
                        .setCompressListener(object : OnCompressListener {
                            override fun onStart() {
                                (context as WebViewActivity).findViewById<ProgressBar>(R.id.uploadProgressBar)
                                    .visibility = View.VISIBLE
                            }

                            override fun onSuccess(file: File) {
                                // The stored "morelang" value picks the language sent with the
                                // upload: "system" or an empty value follows the device locale, so
                                // a locale containing "zh" gives zh_CN and any other gives en,
                                // while an unknown stored value falls back to zh_CN.
                                val language = when (SpUtils.getString("morelang")) {
                                    "chinese" -> "zh_CN"
                                    "english" -> "en"
                                    "system", "" -> if (LanguageUtil.getLanguage(context).contains("zh")) "zh_CN" else "en"
                                    else -> "zh_CN"
                                }
//                        文件上传
                                if (NetworkUtils.isConnected()) {
                                    fileByPath[path] = file
                                    // Each callback captures the batch size, and the upload
                                    // response compares it with the success count to spot the last
                                    // file.
                                    val total = listpath.size
                                    val size = fileByPath.size
                                    Log.i("file的顺序值", "${fileByPath.values}")
                                    val fileBody =
                                        RequestBody.create(MediaType.parse("image/png"), file)
                                    val part = MultipartBody.Part.createFormData("multipartFile", file.name, fileBody)
                                    // Upload mode stays set until handleErrorMessage or onComplete
                                    // puts it back to 0.
                                    ApiClient.authMode = 1
                                    // Each file gets its own container, which is disposed only
                                    // when onComplete sees the success status.
                                    val disposable = CompositeDisposable()
                                    // Wrapping a fresh map in just() defers filling it to
                                    // subscription time, so orgId, appCode and memberId are read
                                    // from SpUtils at that moment.
                                    Observable.just(UploadParamsMap())
                                        .concatMap(object :
                                            Function<UploadParamsMap,
                                                    Observable<BaseModels<PictureModel>>> {
                                            @Throws(Exception::class)
                                            override fun apply(it: UploadParamsMap): Observable<BaseModels<PictureModel>> {
                                                it.put("orgId", SpUtils.getString("orgId"))
                                                it.put(
                                                    "appCode",
                                                    SpUtils.getString("appCode")
                                                )
                                                it.put(
                                                    "memberId",
                                                    SpUtils.getString("memberId")
                                                )
                                                // The request carries the language chosen above, the
                                                // upload URL taken from the page's parameters, the
                                                // file part and the filled map.
                                                return ApiClient.getInstance().apiService
                                                    .postUploadImg(
                                                        language,
                                                        webModel.params.uploadImgUrl,
                                                        part,
                                                        it
                                                    )

                                            }

                                        }
                                        ).compose(RxSchedulers.transformer(context))
                                        .subscribe(
                                            object :
                                                BaseObserver<BaseModels<PictureModel>>(disposable) {
                                                override fun handleResult(data: BaseModels<PictureModel>) {
                                                    // Only code 200 counts toward the batch; any other
                                                    // code shows the code and message, hides the bar,
                                                    // and leaves the count short of total.
                                                    if (data.code == 200) {
                                                        partResults[part] = "${data.datas}"
                                                        val size1 =
                                                            partResults.size
                                                        // Built by string interpolation, so a missing field
                                                        // is written as the text null; a full result looks
                                                        // like {"ossKey":"k","ossUrl":"u","id":"7"}.
                                                        val jsonstr =
                                                            "{\"ossKey\":\"${data.datas?.ossKey}\",\"ossUrl\":\"${data.datas?.ossUrl}\",\"id\":\"${data.datas?.id}\"}"
                                                        // Inserting at size1 - 1 puts the nth success at
                                                        // index n - 1; with three files, the second response
                                                        // goes to index 1.
                                                        resultList.add(
                                                            size1 - 1,
                                                            jsonstr
                                                        )
                                                        Log.i(
                                                            "list的顺序值",
                                                            resultList[size1 - 1]
                                                        )
                                                        var result = ""
                                                        // Reset on each success so that only the response
                                                        // that completes the batch leaves the success value
                                                        // for onComplete.
                                                        status = ""
                                                        // With total 3, the first two successes give size1 1
                                                        // and 2 and only store their results; the third
                                                        // gives 3 and sends all of them to the page.
                                                        if (total == size1) {
                                                            status = "成功"
                                                            if (resultList.size > 0) {
                                                                for (id in resultList) {
                                                                    result += ("${id},")
                                                                }
                                                                // Drops the trailing comma, turning "a,b," into
                                                                // "a,b".
                                                                result = result.substring(
                                                                    0,
                                                                    result.length - 1
                                                                )
                                                            }
                                                            // With callback onUpload and two results, the page
                                                            // runs onUpload([{...},{...}]).
                                                            val javascript =
                                                                "${webModel.callback}" + "([${result}])"
                                                            view!!.evaluateJavascript(
                                                                javascript,
                                                                NoOpValueCallback
                                                            )
                                                            Log.i(
                                                                "返回前端",
                                                                result
                                                            )
                                                            // Clearing after the callback lets the next batch
                                                            // start counting from zero.
                                                            resultList.clear()
                                                            partResults.remove(part)
                                                            partResults.clear()
                                                        }
                                                    } else {
                                                        ToastUtils.show("错误码：" + data.code + data.message)

                                                    }
                                                    (context as WebViewActivity).findViewById<ProgressBar>(
                                                        R.id.uploadProgressBar
                                                    ).visibility = View.GONE
                                                }


                                                // Every branch shows a toast chosen by the message
                                                // and the connectivity, then hides the bar and
                                                // resets the auth mode, so a failed file leaves the
                                                // batch incomplete.
                                                override fun handleErrorMessage(message: String) {
                                                    if (message != "") {
                                                        if (!NetworkUtils.isConnected()) {
                                                            ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败")
                                                        } else {
                                                            ToastUtils.show("请求失败，服务器响应异常")
                                                        }
                                                    } else {
                                                        if (!NetworkUtils.isConnected()) {
                                                            ToastUtils.show(
                                                                "网路状况太差，请检查网络后重试\n上传失败")
                                                        } else {
                                                            ToastUtils.show("图片上传失败")
                                                        }
                                                    }
                                                    (context as WebViewActivity).findViewById<ProgressBar>(
                                                        R.id.uploadProgressBar
                                                    ).visibility = View.GONE
                                                    ApiClient.authMode = 0
                                                }


                                                // On a completed batch, onComplete hides the bar,
                                                // reports success and blanks the stored orgId,
                                                // appCode and memberId, so the next upload reads
                                                // them again; the auth mode is reset either way.
                                                override fun onComplete() {
                                                    if (status == "成功") {
                                                        (context as WebViewActivity).findViewById<ProgressBar>(
                                                            R.id.uploadProgressBar
                                                        ).visibility = View.GONE
                                                        ToastUtils.show("上传成功")
                                                        SpUtils.putString("orgId", "")
                                                        SpUtils.putString("appCode", "")
                                                        SpUtils.putString("memberId", "")
                                                        disposable.dispose()
                                                    }
                                                    ApiClient.authMode = 0
                                                }
                                            })
                                    fileByPath.remove(path)
                                    fileByPath.clear()
                                } else {
                                    (context as WebViewActivity).findViewById<ProgressBar>(R.id.uploadProgressBar).visibility =
                                        View.GONE
                                    // Without a network at compression time the file is never
                                    // sent, so its batch cannot reach total.
                                    ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败")
                                }
                            }

                            override fun onError(e: Throwable) {

                            }
                        })
                        .launch()
                }
            }
            // Runs as soon as all compressions are queued, before any of them reports back.
            fileByPath.clear()
            partResults.clear()
            // ids left by an earlier batch that did not complete are not handed to this one
            resultList.clear()
        }

    }
    }
    /**
     * Returns true only for a path that should be compressed: an empty path gives false, and so
     * does any path ending in .gif in any case, such as "A.GIF".
     */
    object GifFilter: CompressionPredicate {
        override fun apply(path: String): Boolean {
            if (TextUtils.isEmpty(path)) {
                return false
            }
            val lowerCasePath = path.toLowerCase()
            return !lowerCasePath.endsWith(".gif")
        }
    }
    /**
     * ignoreBy(1) compresses nearly any image larger than 1 KB, writes it into getCompressDir, and
     * skips GIFs through GifFilter. On success the compressed file's Base64 is stored under
     * "base64", shown in a toast and the activity finishes; the size text is only logged.
     */
    private fun compressImage(path: String?) {
        var size: String? = null
        Luban.with(this).run {
            load(path)
            ignoreBy(1)
                .setTargetDir(getCompressDir())
                .filter(GifFilter)
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {
                    }

                    override fun onSuccess(file: File) {
                        size = getFileSizeText(file.path).also{ Log.i("",it)}
                        SpUtils.putString("base64", encodeFileToBase64(file.path))
                        ToastUtils.show("压缩成功${encodeFileToBase64(file.path)}")
                        finish()
                    }

                    override fun onError(e: Throwable) {
                    }
                }).launch()
        }
    }

    /**
     * Takes available() from a new stream as the size; if the file cannot be opened the size stays
     * 0 and the text is "0.0KB".
     */
    fun getFileSizeText(path:String):String{
        var size = 0
        val file = File(path)
        try {
            val fis = FileInputStream(file)
            size = fis.available()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e1: IOException) {
            e1.printStackTrace()
        }
        return formatFileSize(size.toLong())
    }
    override fun getLayoutId(): Int = R.layout.activity_photo_select

    override fun initListener() {

    }

    /**
     * Tells apart three Uri shapes: document Uris from the media or downloads providers, plain
     * content Uris, and file Uris. Any other document authority leaves the path null, and null is
     * still passed to compressImage.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun handleDocumentIntent(data: Intent) {
        var imagePath: String? = null
        val uri = data.data
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri, 通过document id 处理
            val docId = DocumentsContract.getDocumentId(uri)
            if ("com.android.providers.media.documents" == uri!!.authority) {
                // A media document id such as "image:42" gives 42, and the query selection becomes
                // "_id=42".
                val id = docId.split(":").toTypedArray()[1]// 解析出数字格式的id
                val selection = MediaStore.Images.Media._ID + "=" + id
                imagePath = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
            } else if ("com.android.providers.downloads.documents" == uri.authority) {
                // newer Downloads providers name a file by "raw:" and its path, or by another non-numeric id
                val downloadId = docId.toLongOrNull()
                if (downloadId != null) {
                    val contentUri =
                        ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), downloadId)
                    imagePath = getDataColumn(contentUri, null)
                } else {
                    imagePath = if (docId.startsWith("raw:")) docId.substring(4) else getDataColumn(uri, null)
                }
            }
        } else if ("content".equals(uri!!.scheme, ignoreCase = true)) {
            // 如果是content类型的Uri
            imagePath = getDataColumn(uri, null)
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            // 如果是file类型的Uri,直接获取图片对应的路径
            imagePath = uri.path
        }
        compressImage(imagePath)
    }
    /**
     * Used below KitKat, where the returned Uri is queried directly for its data column.
     */
    private fun handleLegacyIntent(data: Intent) {
        val uri = data.data
        val imgPath: String? = getDataColumn(uri, null)
        compressImage(imgPath)
    }

    /**
     * Returns the data column of the first row, or null when there is no cursor, no such column or
     * no rows. The uri must not be null, or the query line throws.
     */
    private fun getDataColumn(uri: Uri?, selection: String?): String? {
        // 通过Uri和selection来获取真实的图片路径
        var path: String? = null

        val cursor = contentResolver.query(uri!!, null, selection, null, null)
        if (cursor != null) {
            // a provider without a data column (e.g. a cloud gallery) gives no path
            val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            if (column >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column)
            }
            cursor.close()
        }
        return path
    }

    /**
     * mkdirs does nothing when the folder exists, so calling this on every compression is
     * harmless; the path always ends with a slash.
     */
    private fun getCompressDir(): String {
        val path = Environment.getExternalStorageDirectory().toString() + "/Luban/"
        val file = File(path)
        file.mkdirs()
        return path
    }
    /**
     * The picker's answer comes back to onActivityResult under photoRequestCode.
     */
    private fun openGallery() {
        val intent =
            Intent("android.intent.action.GET_CONTENT")
        intent.type = "image/*"
        startActivityForResult(intent, photoRequestCode)
    }

    override fun initData() {
        openGallery()

    }
    @SuppressLint("ObsoleteSdkInt")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a null intent does nothing, and the activity stays open with no
        // image.
        if (requestCode == photoRequestCode && resultCode == RESULT_OK) {
            // 判断手机系统版本号
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 4.4及以上系统使用这个方法处理图片
                if (data != null) {
                    handleDocumentIntent(data)
                }
            } else {
                // 4.4以下的系统使用这个方法处理图片
                if (data != null) {
                    handleLegacyIntent(data)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    /**
     * The back key finishes the activity and is still passed on to the base handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 点击物理back键，关闭当前页面
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        // Only request code 1 is handled: a granted first permission opens the picker, anything
        // else shows a toast.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery()
                } else {
                    Toast.makeText(this, "You denied the permission", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
            }
        }
    }
    /**
     * Dividing up to two decimals, 1,572,864 bytes gives "1.5MB"; exactly 1,048,576 bytes gives
     * 1.00, which is not above 1, so it falls through to "1024.0KB"; 512,000 bytes gives
     * "500.0KB".
     */
    private fun formatFileSize(fileS: Long): String {// 转换文件大小
        val df = BigDecimal(fileS)
        val megaByte = BigDecimal(1024 * 1024)
        val returnValue = df.divide(megaByte, 2, BigDecimal.ROUND_UP).toFloat()
        return if (returnValue > 1) {
            "${returnValue}MB"
        } else {
            val kiloByte = BigDecimal(1024)
            val returnValue1 = df.divide(kiloByte, 2, BigDecimal.ROUND_UP).toFloat()
            "${returnValue1}KB"
        }
    }
    /**
     * Sizes the buffer from available() and fills it with a single read, then encodes it with
     * Base64.NO_CLOSE; an empty path or any exception returns null, and the stream is closed in
     * every case.
     */
    fun encodeFileToBase64(path:String):String?{//文件转字符串
        if (TextUtils.isEmpty(path)){
            return null
        }else{
            var result:String? = null
            var `is` :InputStream? = null
            try {
                `is` = FileInputStream(path)
                val bytes= (ByteArray(`is`.available()))
                `is`.read(bytes)
                result = Base64.encodeToString(bytes,Base64.NO_CLOSE)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    `is`?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return result
        }
    }
    /**
     * Holds the extra form fields that concatMap adds to each upload.
     */
    private class UploadParamsMap : HashMapNull()
}
