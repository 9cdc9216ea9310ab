package com.quatavio.base.ext

import android.content.Context

/** 屏幕宽度（px），随横竖屏变化 */
fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels

/** 屏幕高度（px），随横竖屏变化 */
fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels
