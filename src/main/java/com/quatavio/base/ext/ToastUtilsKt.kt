/*
 * Lets any string show itself as a toast through ToastUtils.
 */
@file:JvmName("ToastUtilsKt")

package com.quatavio.base.ext

fun String.showToast(isLongTime: Boolean? = false) {
    ToastUtils.showToast(this, isLongTime)
}
