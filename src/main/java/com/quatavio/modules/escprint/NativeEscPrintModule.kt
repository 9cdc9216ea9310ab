/*
 * Exposes the shared drawing surface in RNCanvasUtils to JavaScript: each bridge method converts
 * its Double arguments with toInt(), which truncates toward zero (12.9 becomes 12), fills in
 * defaults for nulls, and forwards the call. The expected order is createCanvas, then font, bold,
 * textAlign and the drawing calls, then encode or tsplEncode. Those two resolve the promise with a
 * JSON string, or with null when no canvas exists, and clear the canvas afterwards.
 */
package com.quatavio.modules.escprint

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.quatavio.NativeEscPrintModuleSpec

class NativeEscPrintModule(private val reactContext: ReactApplicationContext) :
    NativeEscPrintModuleSpec(reactContext) {

    @ReactMethod
    override fun bold(bold: Boolean?) {
        RNCanvasUtils.bold(bold ?: false)
    }

    @ReactMethod
    override fun encode(promise: Promise) {
        // complete() must run before clear(), which recycles the bitmap; in the reverse order the
        // promise would always get null.
        val result = RNCanvasUtils.complete()
        RNCanvasUtils.clear()
        promise.resolve(result)
    }

    /**
     * 填充图片
     */
    @ReactMethod
    override fun fillImage(base64Data: String, x: Double, y: Double, w: Double, h: Double) {
        RNCanvasUtils.fillImage(base64Data, x.toInt(), y.toInt(), w.toInt(), h.toInt())
    }

    /**
     * 填充文本
     */
    @ReactMethod
    override fun fillText(text: String, x: Double, y: Double) {
        RNCanvasUtils.drawText(text, x.toInt(), y.toInt())
    }

    /**
     * 设置字体
     */
    @ReactMethod
    override fun font(size: Double) {
        // setPaint also resets alignment to left and the typeface to monospace, so font must come
        // before textAlign and bold.
        RNCanvasUtils.setPaint(size.toInt())
    }

    @ReactMethod
    fun setStrokeWidth(width: Double) {
        RNCanvasUtils.setStrokeWidth(width.toInt())
    }

    @ReactMethod
    override fun textAlign(align: String?) {
        // Null becomes "left", while any other unknown string keeps the current alignment.
        RNCanvasUtils.textAlign(align ?: "left")
    }

    @ReactMethod
    override fun tsplEncode(
        x: Double,
        y: Double,
        density: Double,
        speed: Double,
        gap: Double,
        mode: Double,
        chunkMode: Double,
        promise: Promise
    ) {
        val result = RNCanvasUtils.tsplComplete(
            x.toInt(),
            y.toInt(),
            density.toInt(),
            speed.toInt(),
            gap.toInt(),
            mode.toInt(),
            chunkMode.toInt()
        )
        RNCanvasUtils.clear()
        promise.resolve(result)
    }

    @ReactMethod
    override fun createCanvas(width: Double, height: Double) {
        RNCanvasUtils.createCanvas(width.toInt(), height.toInt())
    }
}
