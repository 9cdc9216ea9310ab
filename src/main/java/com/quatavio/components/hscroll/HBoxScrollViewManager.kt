/*
 * Registers HBoxScrollView with React Native and creates each instance with no scrollbar, no
 * overscroll effect and a 100 ms scroll-event throttle. The scrollEventThrottle prop can replace
 * that throttle per view. Two commands arrive through receiveCommand. scrollToX moves the view
 * directly. resetScrollGroup first offers the target offset to NativeDataModule and scrolls
 * locally only when nothing handles it.
 */
package com.quatavio.components.hscroll

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.quatavio.modules.data.NativeDataModule

/**
 * HBoxScrollView 的 ViewGroupManager。
 *
 * 包含的 prop 和命令：
 * - scrollEventThrottle：控制 onScroll 事件的节流间隔（默认 100ms）
 * - scrollToX：程序化滚动到指定 x 坐标
 * - resetScrollGroup：交由 NativeDataModule 重置滚动组，未处理时直接滚动到指定偏移
 */
class HBoxScrollViewManager(reactContext: ReactContext) : ViewGroupManager<HBoxScrollView>() {

  val reactContext: ReactContext = reactContext

  companion object {
    const val REACT_CLASS = "HBoxScrollView"
    /**
     * This default is set at creation and stays until the prop supplies a value.
     */
    private const val SCROLL_EVENT_THROTTLE_MS = 100
    private const val COMMAND_SCROLL_TO_X = "scrollToX"
    private const val COMMAND_RESET_SCROLL_GROUP = "resetScrollGroup"
  }

  override fun getName(): String = REACT_CLASS

  /**
   * 暴露 scrollEventThrottle prop，控制 onScroll 事件的节流间隔。
   */
  @ReactProp(name = "scrollEventThrottle")
  fun setScrollEventThrottleProp(view: HBoxScrollView, throttleMs: Int) {
    view.setScrollEventThrottle(throttleMs)
  }

  override fun createViewInstance(reactContext: ThemedReactContext): HBoxScrollView {
    return HBoxScrollView(reactContext).apply {
      setHorizontalScrollBarEnabled(false)
      overScrollMode = android.view.View.OVER_SCROLL_NEVER
      setScrollEventThrottle(SCROLL_EVENT_THROTTLE_MS)
    }
  }

  /**
   * Each name maps to an integer id; the receiveCommand overload below matches on the names.
   */
  override fun getCommandsMap(): Map<String, Int> = mapOf(
    COMMAND_SCROLL_TO_X to 1,
    COMMAND_RESET_SCROLL_GROUP to 2
  )

  override fun receiveCommand(view: HBoxScrollView, commandId: String, args: ReadableArray?) {
    super.receiveCommand(view, commandId, args)
    when (commandId) {
      // The offset is read as a double and truncated toward zero, so 120.7 becomes 120. A null
      // args array gives 0, and the current vertical position is kept.
      COMMAND_SCROLL_TO_X -> view.scrollTo(args?.getDouble(0)?.toInt() ?: 0, view.scrollY)
      COMMAND_RESET_SCROLL_GROUP -> {
        val target = args?.getDouble(0)?.toInt() ?: 0
        val nativeModule = NativeDataModule.instance
        // 数据模块未处理时，直接滚动本视图
        val handled = nativeModule?.resetScrollGroup(view, target) == true
        if (!handled) view.scrollTo(target, view.scrollY)
      }
    }
  }
}
