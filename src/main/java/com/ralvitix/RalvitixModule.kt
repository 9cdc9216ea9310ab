/*
 * Exposes RNCanvasUtils to JavaScript as the module "Ralvitix". Every method forwards to that
 * shared singleton, so one canvas is built up across separate bridge calls. The usual order is
 * createCanvas, then font, then bold or textAlign, then fillText or fillImage, and finally encode.
 */
package com.ralvitix

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class RalvitixModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  @ReactMethod
  fun createCanvas(width: Int, height: Int) {
    RNCanvasUtils.createCanvas(width, height)
  }

  @ReactMethod
  fun font(size: Int) {
    // This resets alignment and typeface, so JavaScript should call font before bold or textAlign.
    RNCanvasUtils.setPaint(size)
  }

  @ReactMethod
  fun bold(bold: Boolean = false) {
    RNCanvasUtils.bold(bold)
  }

  @ReactMethod
  fun setStrokeWidth(width:Int = 0){
    RNCanvasUtils.setStrokeWidth(width)
  }

  @ReactMethod
  fun textAlign(align: String = "left") {
    RNCanvasUtils.textAlign(align)
  }

  @ReactMethod
  fun fillText(text: String, x: Int, y: Int) {
    RNCanvasUtils.drawText(text, x, y)
  }

  @ReactMethod
  fun fillImage(base64Data: String, x: Int, y: Int, w: Int, h: Int) {
    RNCanvasUtils.fillImage(base64Data, x, y, w, h)
  }

  @ReactMethod
  fun encode(promise:Promise) {
    // encode is the only method that returns data: it resolves with complete's JSON string.
    promise.resolve(RNCanvasUtils.complete())
  }

  override fun getName(): String {
    return "Ralvitix"
  }
}
