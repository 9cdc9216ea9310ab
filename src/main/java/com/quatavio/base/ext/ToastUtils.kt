/*
 * Shows a centered Toaster toast after cancelling the current one; skipped for null messages or
 * when no first activity is tracked.
 */
package com.quatavio.base.ext

import android.view.Gravity
import com.hjq.toast.Toaster
import com.quatavio.base.lifecycle.KtxActivityManger

object ToastUtils {
    fun showToast(msg: String?, isLongTime: Boolean? = false) {
        if (msg == null || KtxActivityManger.getFirstActivity() == null)
            return
        Toaster.setGravity(Gravity.CENTER)
        Toaster.cancel()
        if (isLongTime == true) Toaster.showLong(msg) else Toaster.show(msg)
    }
}
