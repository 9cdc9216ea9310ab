/*
 * React Native view manager that exposes TCFaceWebView under the name "TCFaceWebView". It builds
 * one view for each mounted component and loads each sourceUrl prop it receives through the
 * delegate. It destroys the view when React drops it.
 */
package com.quatavio.components.tcfacewebview

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import viewmanagers.TCFaceWebViewManagerDelegate
import viewmanagers.TCFaceWebViewManagerInterface

class TCFaceWebViewManager(val reactContext: ReactContext) :
  SimpleViewManager<TCFaceWebView>(), TCFaceWebViewManagerInterface {
  companion object {
    const val REACT_CLASS = "TCFaceWebView"

    private val TAG = TCFaceWebViewManager::class.simpleName
  }

  /**
   * Handed to React Native, which routes incoming props through it to this class's interface
   * setters, such as setSourceUrl.
   */
  private val mDelegate = TCFaceWebViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<TCFaceWebView>? {
    return mDelegate
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  override fun createViewInstance(context: ThemedReactContext): TCFaceWebView {
    return TCFaceWebView(context)
  }

  // 视图被移除时释放 TCFaceWebView
  override fun onDropViewInstance(faceWebView: TCFaceWebView) {
    super.onDropViewInstance(faceWebView)
    // Called after the base class has finished its own drop handling.
    faceWebView.onDestroy()
  }

  // sourceUrl 变化时加载新的地址
  @ReactProp(name = "sourceUrl")
  override fun setSourceUrl(faceWebView: TCFaceWebView, sourceUrl: String?) {
    // A null sourceUrl is ignored, so the page already loaded stays in place.
    sourceUrl?.also {
      faceWebView.loadSourceUrl(it)
    }
  }

}
