/*
 * Holds one shared drawing surface for JavaScript callers: a white ARGB bitmap, a canvas over it
 * and a single Paint. Each call mutates this global state, so calls from different callers
 * interleave on the same image. createCanvas must come first, because the draw methods use a
 * null-safe call and silently do nothing when no canvas exists. complete then exports the current
 * bitmap.
 */
package com.ralvitix

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import com.altelin.Ktx
import com.quatavio.base.ext.toJson
import com.altelin.image.ChooseImageUtils
import com.altelin.lifecycle.KtxActivityManger
import java.io.ByteArrayInputStream

object RNCanvasUtils {
  val TAG = RNCanvasUtils::class.java.simpleName
  /**
   * Replaced by each createCanvas call, which discards any earlier drawing.
   */
  var bitmap: Bitmap? = null
  var canvas: Canvas? = null
  /**
   * One Paint is shared by every draw call, so font, weight, alignment and stroke settings persist
   * until they are changed again.
   */
  val paint: Paint by lazy {
    Paint().apply {
      color = Color.BLACK
      style = Paint.Style.FILL
    }
  }
  /**
   * Loaded from the app assets on first access.
   */
  val Regular: Typeface by lazy {
    Typeface.createFromAsset(
      Ktx.app.assets,
      "sarasa-mono-slab-sc-regular.ttf",
    )
  }
  val Bold: Typeface by lazy {
    Typeface.createFromAsset(
      Ktx.app.assets,
      "sarasa-mono-slab-sc-semibold.ttf",
    )
  }
  fun createCanvas(width: Int, height: Int) {
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    canvas = Canvas(bitmap!!)
    canvas!!.drawColor(Color.WHITE)
  }

  /**
   * Resets alignment to LEFT and the typeface to monospace, so this must be called before bold or
   * textAlign, or it overwrites them.
   */
  fun setPaint(size: Int) {
    paint.textSize = size.toFloat()
    paint.textAlign = Paint.Align.LEFT;
    paint.typeface = Typeface.MONOSPACE;
  }
  /**
   * A width of 0 leaves the current stroke width unchanged.
   */
  fun setStrokeWidth(width:Int =0){
    if (width != 0){
      paint.strokeWidth = width.toFloat()
    }
  }
  fun bold(bold:Boolean = false){
    if (bold){
      // Replaces whatever typeface setPaint chose.
      paint.typeface = Typeface.create("sans-serif-thin", Typeface.BOLD);
    }else{
      paint.typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    }
  }
  fun textAlign(align:String = "left"){
    // Unrecognised strings leave the current alignment in place.
    when(align){
      "center"->{
        paint.textAlign = Paint.Align.CENTER;
      }
      "left"->{
        paint.textAlign = Paint.Align.LEFT;
      }
      "right"->{
        paint.textAlign = Paint.Align.RIGHT;
      }
    }
  }

  fun lineWidth(width:Int = 0){
    if (width != 0){
      paint.strokeWidth = width.toFloat()
    }
  }

  fun drawText(text: String, x: Int, y: Int) {
    // x anchors the left edge, centre or right edge according to textAlign, and y is the text
    // baseline.
    canvas?.drawText(text, x.toFloat(), y.toFloat(), paint)
  }

  fun fillImage(base64Data: String, x: Int, y: Int, w: Int, h: Int) {
    try {
      // 将Base64字符串解码为字节数组
      val imageBytes = Base64.decode(base64Data, Base64.DEFAULT)
      Log.e(TAG, "Decoded byte array length: ${imageBytes.size}")
      // 将字节数组转换为Bitmap
      var originBitmap = BitmapFactory.decodeStream( ByteArrayInputStream(imageBytes))
      if (originBitmap != null) {

        // 获取原始图像的宽度和高度
        val originalWidth = originBitmap.width
        val originalHeight = originBitmap.height

        // 计算新的宽度，确保是8的倍数
        val newWidth = if (originalWidth % 8 != 0) {
          // 如果不是8的倍数，则向上取整到下一个8的倍数
          8 * ((originalWidth / 8) + 1)
        } else {
          originalWidth
        }

        // 高度保持不变
        val newHeight = originalHeight

        // 创建新的Bitmap
        val newBitmap = Bitmap.createBitmap(newWidth, newHeight, originBitmap.config)
        val newCanvas = Canvas(newBitmap)

        // 绘制原始图像到新的Bitmap
        newCanvas.drawBitmap(originBitmap, 0f, 0f, null)
        // The image is drawn at its decoded size with its top-left corner at x, y.
        canvas?.drawBitmap(newBitmap, x.toFloat(), y.toFloat(), null)

      } else {
        // 如果解码失败，记录错误
        Log.e(TAG, "Failed to decode bitmap from Base64 data.")
      }
    } catch (e: IllegalArgumentException) {
      // Base64解码失败
      Log.e(TAG, "Invalid Base64 string: ${e.message}")
    } catch (e: Exception) {
      // 其他异常
      Log.e(TAG, "Error decoding Base64 image: ${e.message}")
    }

  }


  fun complete(): String {
    val currentActivity = KtxActivityManger.currentActivity!!
    val view = ImageView(currentActivity)
    view.layoutParams = ViewGroup.LayoutParams(300, 400)
    view.setBackgroundColor(Color.WHITE)
    view.setImageBitmap(bitmap)


    val posValue =
        PictureUtils.POS_PrintBMP(bitmap,bitmap!!.width,bitmap!!.height,0)
    Log.i(TAG, "export:${posValue.size}----${posValue.toJson()}")
     // Returns a JSON object with the posValue array and the whole bitmap as base64.
     return hashMapOf(
        "posValue" to posValue ,
        "base64" to ChooseImageUtils.bitmapToBase64(
          bitmap!!
        )
      ).toJson()
  }
}
