package com.quatavio.modules.cashierdesk

import android.Manifest
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.quatavio.NativeCashierDeskModuleSpec
import com.quatavio.context.PermissionAction
import com.quatavio.utils.ReactEventUtil

/**
 * 收银台：截屏监听。开始监听后每次截屏都以事件 [EVENT_SCREEN_SHOT]（截图路径）通知 JS。
 */
class NativeCashierDeskModule(val reactContext: ReactApplicationContext) :
  NativeCashierDeskModuleSpec(reactContext) {

  private var screenShotListenManager: ScreenShotListenManager? = null

  /**
   * Resolves true once listening has started, or false when the permission to read images is
   * denied. ScreenShotListenManager must be used on the main thread.
   */
  override fun listenerScreenShot(promise: Promise?) {
    UiThreadUtil.runOnUiThread {
      PermissionAction.run(SCREEN_SHOT_CODE, IMAGE_PERMISSIONS) { granted ->
        if (!granted) {
          promise?.resolve(false)
          return@run
        }
        val manager = screenShotListenManager
          ?: ScreenShotListenManager.newInstance(reactContext).also { screenShotListenManager = it }
        manager.setListener(object : ScreenShotListenManager.OnScreenShotListener {
          override fun onShot(imagePath: String) {
            ReactEventUtil.sendEvent(reactContext, EVENT_SCREEN_SHOT, imagePath)
          }
        })
        manager.startListen()
        promise?.resolve(true)
      }
    }
  }

  override fun stopListenerScreenShot(promise: Promise?) {
    UiThreadUtil.runOnUiThread {
      screenShotListenManager?.stopListen()
      promise?.resolve(true)
    }
  }

  override fun invalidate() {
    super.invalidate()
    UiThreadUtil.runOnUiThread { screenShotListenManager?.stopListen() }
  }

  companion object {
    /**
     * 截屏事件，参数为截图文件路径
     */
    const val EVENT_SCREEN_SHOT = "onScreenShot"

    // 读取相册权限请求码（> 100，与 RequestCode 中的取值不重复）
    private const val SCREEN_SHOT_CODE = 107

    private val IMAGE_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
      arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
  }
}
