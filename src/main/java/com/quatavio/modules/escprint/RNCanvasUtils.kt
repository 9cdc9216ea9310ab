/*
 * Keeps one process-wide drawing surface, a bitmap with a Canvas over it, and one shared Paint.
 * createCanvas builds the surface, and the draw and paint-setting calls change it in call order.
 * complete or tsplComplete then turn the finished bitmap into a JSON string holding data from
 * PictureUtils and a Base64 copy of the image. clear releases the surface, but the Paint keeps its
 * size, alignment, stroke and typeface for the next canvas.
 */
package com.quatavio.modules.escprint

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import com.quatavio.base.Ktx
import com.quatavio.base.ext.toJson
import com.quatavio.base.image.ChooseImageUtils
import com.quatavio.base.lifecycle.KtxActivityManger
import io.sentry.android.core.SentryLogcatAdapter
import java.io.ByteArrayInputStream

object RNCanvasUtils {
    val TAG: String = RNCanvasUtils::class.java.simpleName

    /**
     * Set together with bitmap in createCanvas and nulled together in clear; every draw call does
     * nothing while it is null.
     */
    @Volatile
    var canvas: Canvas? = null

    @Volatile
    var bitmap: Bitmap? = null

    /**
     * Created on first use and never replaced, so settings made for one canvas carry over to the
     * next.
     */
    val paint: Paint by lazy {
        Paint().apply {
            color = Color.BLACK
            style = Paint.Style.FILL
        }
    }

    val Regular: Typeface by lazy {
        Typeface.createFromAsset(Ktx.app.assets, "sarasa-mono-slab-sc-regular.ttf")
    }

    val Bold: Typeface by lazy {
        Typeface.createFromAsset(Ktx.app.assets, "sarasa-mono-slab-sc-semibold.ttf")
    }

    fun bold(bold: Boolean = false) {
        if (bold) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            paint.setTypeface(Typeface.MONOSPACE)
        }
    }

    /**
     * Detaches the bitmap from the canvas before recycling it; with no canvas, each null-checked
     * step is skipped.
     */
    fun clear() {
        canvas?.drawColor(Color.WHITE)
        canvas?.setBitmap(null)
        bitmap?.recycle()
        bitmap = null
        canvas = null
    }

    /**
     * Returns null without a bitmap or without a current Activity; otherwise it passes the whole
     * bitmap to PictureUtils and leaves the surface in place for the caller to clear.
     */
    fun complete(): String? {
        val bmp = bitmap
        if (bmp == null) {
            SentryLogcatAdapter.e(TAG, "complete: bitmap is null, call createCanvas first")
            return null
        }

        if (KtxActivityManger.currentActivity == null) {
            SentryLogcatAdapter.e(TAG, "complete: no current Activity")
            return null
        }

        val posValue = PictureUtils.POS_PrintBMP(bmp, bmp.width, bmp.height, 0)
        Log.i(TAG, "export:${posValue.size}----${posValue.toJson()}")
        val jsonMap = hashMapOf<String, Any?>()
        jsonMap["posValue"] = posValue
        jsonMap["base64"] = ChooseImageUtils.bitmapToBase64(bmp)
        return jsonMap.toJson()
    }

    /**
     * 创建画布
     */
    fun createCanvas(width: Int, height: Int) {
        // Recycling first frees the previous bitmap when createCanvas is called twice; RGB_565
        // stores no alpha, and the white fill gives a blank page to draw on.
        bitmap?.recycle()
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        bitmap?.let {
            canvas = Canvas(it)
            canvas!!.drawColor(Color.WHITE)
        }
    }

    /**
     * 填充文本
     */
    fun drawText(text: String, x: Int, y: Int) {
        // y is the text baseline, and x is anchored by the paint's current alignment, so with
        // center alignment x marks the middle of the text.
        canvas?.drawText(text, x.toFloat(), y.toFloat(), paint)
    }

    /**
     * 填充图片
     * @param base64Data Base64编码的图片数据（不带Data URI前缀）
     */
    fun fillImage(base64Data: String, x: Int, y: Int, w: Int, h: Int) {
        // The image is scaled to w×h, converted to black and white and widened to a multiple of
        // eight, with bmpList passed to each step and then to clearBitmapCache; any failure is
        // only logged and leaves the canvas unchanged.
        try {
            // 解码Base64字符串为字节数组
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            SentryLogcatAdapter.e(TAG, "Decoded byte array length: ${bytes.size}")

            // 通过ByteArrayInputStream传入字节数组，解码生成Bitmap
            val inputStream = ByteArrayInputStream(bytes)
            var newBitmap = BitmapFactory.decodeStream(inputStream)

            // decodeStream gives null for data it cannot read as an image, which goes to the else
            // branch instead of throwing.
            if (newBitmap != null) {
                val bmpList = mutableListOf<Bitmap>()
                newBitmap =
                    PictureUtils.createScaledBitmap(bmpList, newBitmap, w, h) // 调整图片尺寸
                // 转换为黑白图片
                newBitmap = PictureUtils.convertToBlackAndWhite(bmpList, newBitmap)

                // 使调整后的宽度符合打印要求
                newBitmap = PictureUtils.adjustWidthToMultipleOfEight(bmpList, newBitmap)

                canvas?.drawBitmap(newBitmap, x.toFloat(), y.toFloat(), null)

                // Runs after drawBitmap because the drawn bitmap must still be usable at that
                // point; it also runs when canvas is null.
                PictureUtils.clearBitmapCache(bmpList)
            } else {
                SentryLogcatAdapter.e(TAG, "Failed to decode bitmap from Base64 data.")
            }

        } catch (e: IllegalArgumentException) {
            // Base64 数据格式不正确时，捕获异常
            SentryLogcatAdapter.e(TAG, "Invalid Base64 string: ${e.message}")

        } catch (e: Exception) {
            // 捕获其他异常
            SentryLogcatAdapter.e(TAG, "Error decoding Base64 image: ${e.message}")
        }
    }

    fun lineWidth(width: Int = 0) {
        if (width != 0) {
            paint.strokeWidth = width.toFloat()
        }
    }

    /**
     * 设置画笔
     */
    fun setPaint(size: Int) {
        paint.textSize = size.toFloat() // 设置字体大小
        paint.textAlign = Paint.Align.LEFT // 设置文本对齐方式为左对齐
        paint.setTypeface(Typeface.MONOSPACE)
    }

    /**
     * 设置画笔线宽
     */
    fun setStrokeWidth(width: Int = 0) {
        if (width != 0) {
            paint.strokeWidth = width.toFloat()
        }
    }

    /**
     * 设置文本对齐方式
     */
    fun textAlign(align: String = "left") {
        // Values other than the three listed keep the previous alignment.
        when (align) {
            "left" -> paint.textAlign = Paint.Align.LEFT // 设置文本对齐方式为左对齐
            "center" -> paint.textAlign = Paint.Align.CENTER // 设置文本对齐方式为居中对齐
            "right" -> paint.textAlign = Paint.Align.RIGHT // 设置文本对齐方式为右对齐
        }
    }

    /**
     * 将整个网格纸张转化成TSPL指令
     * @param x X坐标
     * @param y Y坐标
     * @param density 图像密度
     * @param speed 打印速度
     * @param gap 间隔
     * @param mode 模式
     * @param chunkMode 分片模式
     */
    fun tsplComplete(
        x: Int,
        y: Int,
        density: Int,
        speed: Int,
        gap: Int,
        mode: Int,
        chunkMode: Int
    ): String? {
        val bmp = bitmap
        if (bmp == null) {
            SentryLogcatAdapter.e(TAG, "tsplComplete: bitmap is null, call createCanvas first")
            return null
        }

        Log.i(TAG, "==== \u8fdb\u5165complete\u65b9\u6cd5 ====")
        Log.i(TAG, "tsplComplete: ${bmp.width}---${bmp.height}")

        Log.i(TAG, "Compress Bitmap\u539f\u59cb\u5927\u5c0f: ${bmp.byteCount / 1024} KB")

        // bitmap.copy 可能失败，需要空安全处理
        val safeBmp =
            bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, true) ?: run {
                // bitmap.copy returns null when no copy can be made, and the method then returns
                // null; a null config falls back to ARGB_8888.
                SentryLogcatAdapter.e(TAG, "tsplComplete: bitmap.copy() returned null")
                return null
            }

        // Only the mode 3 path receives bmpList, so only its intermediate bitmaps get cleared.
        val bmpList = mutableListOf<Bitmap>()
        // 判断打印模式
        val posValue = if (mode == 3) {
            // mode 3 selects the advanced path; every other value, 0 included, uses TSPL_PrintBMP
            // with the same x, y, density, speed, gap and chunkMode.
            PictureUtils.TSPL_PrintBMP_Advanced(
                bmpList,
                safeBmp, // 使用 safeBmp
                safeBmp.width,
                x,
                y,
                density,
                speed,
                gap,
                chunkMode,
                0
            )
        } else {
            PictureUtils.TSPL_PrintBMP(safeBmp, safeBmp.width, x, y, density, speed, gap, chunkMode, 0)
        }

        // 释放bitmap
        PictureUtils.clearBitmapCache(bmpList)

        //将posValue 转化成 Uint8List
        val chunkedList = posValue.map { byteArray ->
            byteArray.map { it.toInt() and 0xFF } // 转换为无符号值
        }
        // chunkedList repeats each byte array as values 0–255 by masking with 0xFF: byte -1
        // becomes 255, -128 becomes 128, and 27 stays 27.
        Log.i(TAG, "export: chunkedList = $chunkedList")
        Log.i(TAG, "export:${posValue.size}----${posValue.toJson()}")
        // The JSON carries both forms, unsigned under posValueArray and signed under posValue, and
        // the Base64 image comes from the original bitmap, not the copy.
        val jsonMap = hashMapOf<String, Any?>()
        jsonMap["posValueArray"] = chunkedList
        jsonMap["posValue"] = posValue
        jsonMap["base64"] = ChooseImageUtils.bitmapToBase64(bmp)
        return jsonMap.toJson()
    }
}
