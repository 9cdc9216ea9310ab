/*
 * Exposes a React Native native module named by NAME whose one bridge method multiplies two
 * numbers and resolves the JavaScript promise with the product.
 */
package com.base

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BaseModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun multiply(a: Double, b: Double, promise: Promise)
  {
    // Both arguments arrive as JavaScript numbers, so 2.5 and 4 resolve to 10.0.
    promise.resolve(a * b)
  }

  companion object {
    const val NAME = "Base"
  }
}
