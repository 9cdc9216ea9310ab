package com.altelin.download

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.altelin.Ktx
import java.io.File
import java.io.FileOutputStream

class ImageSaveUtils {

    val downloadUtils by lazy { DownloadUtil() }
    var TAG = this.javaClass.simpleName

    fun saveBase64(base64: String, result: (path: String?) -> Unit) {


        // A load that produces no bitmap calls result with null.
        Glide.with(Ktx.app).asBitmap().load("data:image/png;base64,$base64").into(object : CustomTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {

                // The timestamped name already has a dot, so getFileName keeps it unchanged; no
                // toast on this path.
                val path = saveBitmap(resource, "xmgj" + System.currentTimeMillis() + ".jpg",false)
                result.invoke(path)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                result.invoke(null)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // this is called when imageView is cleared on lifecycle call or for
                // some other reason.
                // if you are referencing the bitmap somewhere else too other than this imageView
                // clear it here as you can no longer have the bitmap
            }
        })
     }


    fun saveImage(url: String, result: (path: String?) -> Unit) {

        Glide.with(Ktx.app).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                // The last path segment of url becomes the file name.
                val path = saveBitmap(resource, url)
                result.invoke(path)
            }

            override fun onLoadCleared(placeholder: Drawable?) {
                // this is called when imageView is cleared on lifecycle call or for
                // some other reason.
                // if you are referencing the bitmap somewhere else too other than this imageView
                // clear it here as you can no longer have the bitmap
            }
        })
    }

    /**
     * Returns the saved file path, or null if any step throws; url only supplies the file name.
     */
    fun saveBitmap(resource: Bitmap, url: String, isShowToast: Boolean = true): String? {
        Log.i(TAG, "saveBitmap: 1111")
        try {
            val dir = File(getImgDirPath() + "/Pictures/xmgj")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val file = File(dir, getFileName(url))
            val outStream = FileOutputStream(file)
            // Always written as JPEG at quality 60.
            resource.compress(Bitmap.CompressFormat.JPEG, 60, outStream)
            outStream.flush()
            outStream.close()
            // The completion callback is empty, so nothing here waits for the scan.
            SingleMediaScanner(Ktx.app, file.path) {

            }
            if (isShowToast) {
                Toast.makeText(Ktx.app, "已保存", Toast.LENGTH_SHORT).show()
            }
            Log.i(TAG, "saveBitmap: 2222")
            return file.path
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }


    companion object {
        /**
         * Synchronized lazy init gives one shared instance across threads.
         */
        val instance: ImageSaveUtils by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ImageSaveUtils()
        }
    }

    private fun getImgDirPath(): String? {
        // API 24 and up use the app's first external media directory; older versions use the
        // external storage root.
        return if (Build.VERSION.SDK_INT >= 24) {// 适配安卓 N android7.0
            Ktx.app.externalMediaDirs[0].path
        } else Environment.getExternalStorageDirectory()?.path
    }

    private fun getFileName(url: String?): String? {
        var fileName: String?
        val strs: Array<String>? = url?.split("/")?.toTypedArray()
        // Example: "a/b/photo.png" gives "photo.png"; a last segment without a dot, such as "img",
        // becomes "<millis>.jpg".
        fileName = strs?.get(strs.size - 1)
        if (fileName != null && !fileName.contains(".")) {
            fileName = System.currentTimeMillis().toString() + ".jpg"
        }
        return fileName
    }

}
