/*
 * Hosts the React Native UI as the main activity: it registers itself with KtxActivityManger, runs
 * AppInitializer, pins font scale to 1.0, draws edge to edge under a transparent status bar and
 * keeps the view returned by SplashLayoutBuilder as a splash. When both a ReactHost and a
 * downloaded bundle path exist, it registers that bundle with BundleSwapManager, passing this
 * activity, which implements RNLoadedCallback. rnLoaded then removes the splash no sooner than 800
 * ms after it was created.
 */
package com.welnomex

import startup.AppInitializer
import splash.SplashLayoutBuilder
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.context.ReactActDelegate
import com.quatavio.modules.bridge.RNLoadedCallback
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.utils.EnvUtil

class MainActivity : ReactActivity(), RNLoadedCallback {

  companion object

  private var splashView: View? = null
  private var startTime: Long = 0

  /**
   * Runs at construction, so the class is registered before onCreate pushes the instance.
   */
  init {
    @Suppress("UNCHECKED_CAST")
    KtxActivityManger.regMainActivityClass(MainActivity::class.java as Class<Activity>)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActDelegate(this, getTerminalCode(), DefaultNewArchitectureEntryPoint.getFabricEnabled())
  }

  protected open fun getTerminalCode(): String = EnvUtil.terminalCode()

  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(newBase)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    KtxActivityManger.pushActivity(this)
    // 初始化各模块
    AppInitializer.init(this)
    // Forces font scale to 1.0 on the application resources before super.onCreate, so layouts
    // built during creation ignore the system font size setting.
    val resources = applicationContext.resources
    val config = android.content.res.Configuration(resources.configuration)
    config.fontScale = 1.0f
    resources.updateConfiguration(config, resources.displayMetrics)
    // Passes null, so the framework restores no saved view or fragment state; showSplash still
    // gets the real bundle.
    super.onCreate(null)

    // On API 30 and up, the light status bar appearance asks for dark status bar icons; older
    // versions get a layout flag that only extends content under the bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false)
      window.insetsController?.setSystemBarsAppearance(
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
      )
    } else {
      @Suppress("DEPRECATION")
      window.decorView.systemUiVisibility =
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    window.statusBarColor = Color.TRANSPARENT

    showSplash(savedInstanceState)

    // 热更新 bundle 就绪时 swap 到默认 ReactHost
    val app = application as MainApplication
    val reactHost = app.reactHost
    val bundlePath = app.upgradeContext.getJSBundlePath()
    // Both values must be present; otherwise no bundle is registered and the default host load is
    // left as is.
    if (reactHost != null && bundlePath != null) {
      val bundleName = app.upgradeContext.getLoadBundleCode()
      BundleSwapManager.registerDefault(
        bundlePath,
        reactHost,
        bundleName,
        app.upgradeContext.getBundleAttr(bundleName),
        this
      )
    }
  }

  override fun rnLoaded() {
    runOnUiThread { scheduleSplashDismiss() }
  }

  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    val result = super.dispatchTouchEvent(ev)
    // Checked after super has handled the touch, so focus reflects the tap just finished.
    if (ev?.action == MotionEvent.ACTION_UP) {
      val focusView = currentFocus
      if (focusView is EditText && focusView.isAttachedToWindow && focusView.isFocused) {
        // After 100 ms the focus is checked again, since the view may have lost focus or been
        // detached.
        focusView.postDelayed({
          showKeyboardIfFocused(focusView)
        }, 100)
      }
    }
    return result
  }

  private fun showKeyboardIfFocused(view: EditText) {
    if (view.isAttachedToWindow && view.isFocused) {
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      imm.showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }
  }

  override fun onDestroy() {
    KtxActivityManger.popActivity(this)
    super.onDestroy()
  }

  /**
   * Reapplies the 1.0 font scale on every resume, as onCreate does.
   */
  override fun onResume() {
    val resources = applicationContext.resources
    val config = android.content.res.Configuration(resources.configuration)
    config.fontScale = 1.0f
    resources.updateConfiguration(config, resources.displayMetrics)
    super.onResume()
  }

  private fun showSplash(savedInstanceState: Bundle?) {
    // On recreation with saved state no splash is kept, so splashView stays null and dismissal
    // does nothing.
    if (savedInstanceState != null) return
    val view = SplashLayoutBuilder(this).a()
    startTime = SystemClock.elapsedRealtime()
    splashView = view
  }

  private fun scheduleSplashDismiss() {
    val elapsed = SystemClock.elapsedRealtime() - startTime
    // Example: if rnLoaded comes 300 ms after the splash was created, removal waits 500 ms; after
    // 1200 ms it waits 0.
    val remaining = (800 - elapsed).coerceAtLeast(0)
    splashView?.postDelayed({ removeSplash() }, remaining)
  }

  private fun removeSplash() {
    // Null once removed, so repeated rnLoaded calls are harmless.
    val view = splashView ?: return
    (view.parent as? ViewGroup)?.removeView(view)
    splashView = null
  }
}
