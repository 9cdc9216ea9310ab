/*
 * A horizontal React Native scroll view that reports itself to the shared NativeDataModule and
 * stops any running fling whenever a first or extra finger touches down. The base class still
 * makes every interception and touch decision, because none of these overrides change its result.
 */
package com.quatavio.components.hscroll

import android.content.Context
import android.view.MotionEvent
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.quatavio.modules.data.NativeDataModule

/**
 * 自定义水平滚动容器，用于行滚动组的同步滚动。
 *
 * 覆写触摸事件处理。关键行为：
 * - 触摸按下时向 [NativeDataModule] 上报该行被按下
 * - 触摸按下时停止惯性滚动动画
 */
class HBoxScrollView(context: Context) : ReactHorizontalScrollView(context) {

  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
    // ACTION_POINTER_DOWN also catches a second finger landing while one is already down.
    if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
      // 通知数据模块该行被按下
      NativeDataModule.instance?.onRowTouchDown(this)
      // 停止当前惯性滚动
      abortAnimation()
    }
    // The report and the abort run before the base class sees the event.
    val r = super.onInterceptTouchEvent(ev)
    return r
  }

  override fun onTouchEvent(ev: MotionEvent): Boolean {
    val r = super.onTouchEvent(ev)
    return r
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    val r = super.dispatchTouchEvent(ev)
    return r
  }
}
