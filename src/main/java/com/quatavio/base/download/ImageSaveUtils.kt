/*
 * Saves a base64 PNG into the shared image collection through MediaStore. savePNGBase64 has Glide
 * decode the data URI into a bitmap. Its callback then passes the bitmap to savePNGToMediaStore,
 * which inserts a row, streams the PNG into it, and reports the generated file name to the caller.
 * On Android Q and later, the row stays pending until the bytes are written; on older versions,
 * the row points at an absolute file path instead.
 */
package com.quatavio.base.download

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.quatavio.base.Ktx

import io.sentry.android.core.SentryLogcatAdapter

import java.io.File
import java.io.IOException

/**
 * 保存图片至相册
 */
class ImageSaveUtils {

    companion object {
        /**
         * The singleton is built on first access, and the synchronized lazy mode ensures
         * concurrent first callers get the same instance.
         */
        val instance: ImageSaveUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ImageSaveUtils()
        }
        var TAG: String? = ImageSaveUtils::class.simpleName
    }

    private fun getFileName(url: String): String {
        val split = url.split("/").toTypedArray()
        val fileName = split[split.size - 1]
        return if (!fileName.contains(".")) {
            System.currentTimeMillis().toString() + ".jpg"
        } else fileName
    }

    private fun savePNGToMediaStore(imageResource: Bitmap, imageName: String, isShowToast: Boolean) {
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName)
        //设置类型
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")

        // From Q on, IS_PENDING hides the row from other apps until it is set back to 0 after the
        // write below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //android Q中不再使用DATA字段，而用RELATIVE_PATH代替
            //RELATIVE_PATH是相对路径不是绝对路径
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            //写入完成前标记为待定
            contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
        } else {
            // Before Q, the target is a file in an Xmxx folder under public Pictures; mkdirs makes
            // that folder and is a no-op when it already exists.
            val pictures =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val saveFile = File(pictures, "Xmxx")
            saveFile.mkdirs()
            // 保存的位置
            val file = File(saveFile, imageName)
            contentValues.put(MediaStore.Images.Media.DATA, file.absolutePath)
        }
        val resolver = Ktx.app.contentResolver
        // 存储路径
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // 设置文件参数到数据库
        val uri = resolver.insert(collection, contentValues)
        // 输出流为空时同样提示无法创建条目
        uri?.let {
            try {
                resolver.openOutputStream(it)?.use { outputStream ->
                    imageResource.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.clear()
                        contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
                        resolver.update(it, contentValues, null, null)
                    }
                    if (isShowToast) Toast.makeText(Ktx.app, "图片已保存到相册", Toast.LENGTH_SHORT)
                        .show()
                }
            } catch (e: IOException) {
                // Removes the half-written row so no empty image entry remains after a failed
                // write. Only IOException is caught here.
                resolver.delete(it, null, null)
                if (isShowToast) Toast.makeText(Ktx.app, "图片保存失败", Toast.LENGTH_SHORT).show()
                SentryLogcatAdapter.e(TAG, "Catch Exception in savePngToMediaStore: ", e)
            }
        } ?: let {
            if (isShowToast) Toast.makeText(Ktx.app, "无法创建条目", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The callback gets the generated name even if saving failed, since save errors are not passed
     * back and toasts are off. If Glide cannot decode the data, the callback gets an empty name.
     */
    fun savePNGBase64(base64: String, result: (String) -> Unit) {
        // The bitmap is decoded from a data URI built around the caller's base64 text, so the
        // string must be raw base64 without its own data: prefix.
        Glide.with(Ktx.app)
            .asBitmap()
            .load("data:image/png;base64,$base64")
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // The name is "xmxx" followed by the current epoch milliseconds and ".png".
                    // Two saves within the same millisecond would produce the same name.
                    val fileName =
                        "xmxx${System.currentTimeMillis()}.png"
                    savePNGToMediaStore(resource, fileName, false)
                    result(fileName)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    result("")
                }

                // No reference to the bitmap is kept after onResourceReady, so there is nothing to
                // release when Glide clears the target.
                override fun onLoadCleared(placeholder: Drawable?) {

                }
            })
    }

}
