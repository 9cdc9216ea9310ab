/*
 * Registers this library's native modules with React Native: it supplies one PrinterModule per
 * React context and no view managers.
 */
package com.printer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Arrays

class PrinterPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*,*>> {
    return emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    // Arrays.asList gives a fixed-size list, so callers cannot add modules to it.
    return Arrays.asList<NativeModule>(
      PrinterModule(reactContext)
    )
  }
}
