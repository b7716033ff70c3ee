package com.meltatec.CPC.jswebview

import androidx.fragment.app.FragmentActivity

import f.k.a.a

import h.a.z.g_2

import lib.common.core.utils.PermissionHelper
import lib.common.core.utils.ToastHelper
import lib.common.widget.dialog.MessageDialog

class PermissionResultConsumer(
    private val dialog: MessageDialog,
    private val callback: (Boolean) -> Unit,
    private val activity: FragmentActivity
) : g_2<a> {

    override fun accept(t: a) {
        // A grant dismisses the dialog and reports true.
        if (t.b) {// `granted`
            dialog.dismiss()
            callback(true)
        } else if (t.c) {
            ToastHelper.show("拒绝权限申请")
            dialog.dismiss()
            callback(false)
        } else { //永久拒绝
            PermissionHelper.openSettings(activity)
            dialog.dismiss()
            callback(false)
        }
    }
}
