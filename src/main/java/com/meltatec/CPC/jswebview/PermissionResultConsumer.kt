/*
 * Handles the single combined Permission result from JsPickFileProcess. It dismisses the
 * explanation dialog in every branch and reports true only when the permissions are granted.
 */
package com.meltatec.CPC.jswebview

import androidx.fragment.app.FragmentActivity

import com.tbruyelle.rxpermissions2.Permission

import io.reactivex.functions.Consumer

import app.bootstrap.PermissionUtils
import app.bootstrap.ToastUtils
import lib.common.widget.dialog.MessageDialog

class PermissionResultConsumer(
    private val dialog: MessageDialog,
    private val callback: (Boolean) -> Unit,
    private val activity: FragmentActivity
) : Consumer<Permission> {

    override fun accept(permission: Permission) {
        if (permission.granted) {
            dialog.dismiss()
            callback(true)
        } else if (permission.shouldShowRequestPermissionRationale) {
            ToastUtils.show("拒绝权限申请")
            dialog.dismiss()
            callback(false)
        } else { //永久拒绝
            // This branch covers a denial where no rationale should be shown, so the app settings
            // screen is opened instead of a toast.
            PermissionUtils.goToSettings(activity)
            dialog.dismiss()
            callback(false)
        }
    }
}
