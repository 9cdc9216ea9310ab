/*
 * Bridges JavaScript events: addListener and removeListeners keep a listener count that never
 * drops below zero, and sendEvent passes the event through ReactEventUtil and then resolves the
 * promise with null.
 */
package com.quatavio.modules.eventemitter

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.quatavio.NativeEventEmitterModuleSpec
import com.quatavio.utils.ReactEventUtil

class NativeEventEmitterModule(val reactContext: ReactApplicationContext) :
  NativeEventEmitterModuleSpec(reactContext) {

  private var listenerCount: Int = 0

  override fun addListener(event: String?) {
    listenerCount += 1
  }

  override fun removeListeners(count: Double) {
    // Clamped at zero, so removing 3 when only 1 was added leaves 0, not -2.
    listenerCount = (listenerCount - count.toInt()).coerceAtLeast(0)
  }

  override fun sendEvent(event: String?, args: ReadableMap?, promise: Promise?) {
    ReactEventUtil.sendEvent(reactContext, event, args)
    promise?.resolve(null)
  }
}
