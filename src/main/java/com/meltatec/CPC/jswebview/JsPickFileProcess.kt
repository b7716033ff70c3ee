/*
 * Maps an integer permission code to an explanation dialog's title and message and a list of
 * Android runtime permissions, then shows that dialog and requests the permissions through
 * RxPermissions. The combined result goes to PermissionResultConsumer, which dismisses the dialog
 * and hands a Boolean to the lambda. requestPermission wraps this flow for callers that use the
 * PermissionCallback interface.
 */
package com.meltatec.CPC.jswebview

import android.Manifest
import androidx.fragment.app.FragmentActivity

import com.meltatec.CPC.R

import com.tbruyelle.rxpermissions2.RxPermissions

import app.bootstrap.ToastUtils
import lib.common.widget.dialog.MessageDialog

class JsPickFileProcess {
    /**
     * Does nothing when activity is null, so the callback is never invoked in that case; otherwise
     * it forwards the Boolean result unchanged to successCallback.
     */
    fun requestPermission(
        permission: Int, activity: FragmentActivity?, successCallback: PermissionCallback
    ) {
        if (activity != null) {
            requestPermissionWithDialog(permission, activity) {
                successCallback.onPermissionResult(it)
            }
        }
    }


    /**
     * 请求[permission]对应的权限，请求时弹出说明对话框
     * 通过[successCallback]回调是否授予
     */
    fun requestPermissionWithDialog(
        permission: Int, context: FragmentActivity, successCallback: (Boolean) -> Unit
    ) {
        val title: String
        val content: String
        val permissionStrs: List<String>
        // Codes 0 to 7 each pick a title, a message and the permissions to request; for example,
        // code 4 asks for the microphone, both storage permissions and the camera in one combined
        // request.
        when (permission) {
            0 -> {
                title = context.getString(R.string.permission_storage_title)
                content = context.getString(R.string.permission_storage_msg)
                permissionStrs =
                        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            1 -> {
                title = context.getString(R.string.permission_storage_title)
                content = context.getString(R.string.permission_storage_msg)
                permissionStrs =
                        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            2 -> {
                title = context.getString(R.string.permission_camera_title)
                content = context.getString(R.string.permission_camera_msg)
                permissionStrs = listOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
            3 -> {
                title = context.getString(R.string.permission_mic_title)
                content = context.getString(R.string.permission_mic_msg)
                permissionStrs = listOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }

            4 -> {
                title = context.getString(R.string.permission_mic_title)
                content = context.getString(R.string.permission_mic_msg)
                permissionStrs = listOf(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            }
            5 -> {
                title = context.getString(R.string.description_title_location)
                content = context.getString(R.string.description_detail_location)
                permissionStrs =
                        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            }

            6 -> {
                title = context.getString(R.string.permission_camera_title)
                content = context.getString(R.string.permission_camera_msg)
                permissionStrs =
                        listOf(Manifest.permission.CAMERA)
            }
            7 -> {
                permissionStrs =
                        listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                // Code 7 uses hardcoded title and message strings rather than string resources.
                title = "存储权限使用说明"
                content = "政协积分制！用于拍摄时识别头像及头像上传功能。"
            }
            else -> {
                // Any other code shows a toast and reports true without showing the dialog or
                // requesting anything; the early return also keeps title, content and
                // permissionStrs definitely assigned for the code below.
                ToastUtils.show("未定义")
                successCallback(true)
                return
            }
        }
        // The dialog is shown with a null tag before the request starts and stays open until
        // PermissionResultConsumer dismisses it when the result arrives.
        val messageDialog = MessageDialog.newInstance(title, content)
        messageDialog.show(context.supportFragmentManager, null)
        val rxPermissions = RxPermissions(context)
        // The requested permissions yield one combined result, so the callback fires once.
        rxPermissions.requestEachCombined(*permissionStrs.toTypedArray())
            .subscribe(PermissionResultConsumer(messageDialog, successCallback, context))
    }

    /**
     * The callback receives true only when the combined result reports every requested permission
     * as granted, or when the code is undefined.
     */
    interface PermissionCallback {
        fun onPermissionResult(success: Boolean)
    }
}
