/*
 * Opens a media picker on the app's foreground activity so the user can pick images, videos or
 * both, and turns each pick into a file path plus a Base64 string. chooseImage configures the
 * picker with a sandbox copy step, compression, Glide previews and camera formats. When the picker
 * returns, it calls the React callback first and then processes the picks on
 * DispatcherTaskScope.single(). muiltImage reports every usable pick as one JSON string, while
 * singleImage passes the first pick's fields to ImageListener. A video is represented by a JPEG of
 * one frame and an image by its raw file bytes, with both read on Dispatchers.IO.
 */
package com.quatavio.base.image

import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.UriToFileTransformEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.utils.SandboxTransformUtils
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import com.facebook.react.bridge.Callback
import com.luck.picture.lib.basic.PictureSelector
import com.quatavio.base.ext.toJson
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.context.DispatcherTaskScope
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.instrumentation.file.SentryFileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

object ChooseImageUtils {
    var TAG: String? = javaClass.simpleName

    fun chooseImage(
        type: String? = "",
        num: Int? = 1,
        isMuilt: Boolean? = false,
        resultCallback: Callback,
        imageListener: ImageListener?,
        imageMulitListener: ImageMulitListener?
    ) {

        // The focused activity is preferred and currentActivity is only the fallback, so the
        // picker attaches to whichever window has input focus.
        PictureSelector.create(KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity)
            .openGallery(
                when (type) {
                    "video" -> SelectMimeType.ofVideo()
                    "all" ->
                        SelectMimeType.ofAll()
                    else -> SelectMimeType.ofImage()
                }
            ).setSelectionMode(2)

            .setMaxSelectNum(num!!).isDisplayCamera(true).setSandboxFileEngine(object :
                UriToFileTransformEngine {
                // Copies each picked source into the app sandbox and reports the pair (original
                // path, sandbox copy) to the picker through call.
                override fun onUriToFileAsyncTransform(
                    context: Context?, srcPath: String?, mineType: String?,
                    call: OnKeyValueResultCallbackListener?
                ) {

                    call!!.onCallback(
                        srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType)
                    )
                }
            }).setCompressEngine(ImageFileCompressEngine())
            .setCameraImageFormat(".jpeg")
            .setCameraVideoFormat(".mp4")

            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // Invoked with no arguments, before any file is read, so the JavaScript side
                    // hears of a result before either listener gets data.
                    resultCallback.invoke()
                    DispatcherTaskScope.single()
                        .launch {
                            // isMuilt must not be null when a result arrives; its value alone
                            // decides which listener is used, whatever num allowed.
                            if (isMuilt!!) {
                                muiltImage(result, imageMulitListener)
                            } else {
                                singleImage(result, imageListener)
                            }
                        }
                }

                // Cancelling gives the multiple-image listener an empty list; the React callback
                // and the single-image listener are not called.
                override fun onCancel() {
                    imageMulitListener?.imageMulitResult("[]")
                }
            })
    }

    private suspend fun muiltImage(
        result: List<LocalMedia>,
        imageMulitListener: ImageMulitListener?
    ) {
        // Each picked item becomes one map with the keys path, base64, resType and mimeName.
        val resultList = ArrayList<HashMap<String, Any?>>()
        for (localMedia in result) {
            SentryLogcatAdapter.e(TAG, "muiltImage: " + localMedia.toJson())
            val map: HashMap<String, Any?> = HashMap<String, Any?>()
            // Android Q and above use availablePath, older versions use realPath, and a non-empty
            // cutPath (the cropped output) overrides both.
            var path =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) localMedia.availablePath else localMedia.realPath
            if (!localMedia.cutPath.isNullOrEmpty()) {
                path = localMedia.cutPath
            }
            // Items whose path is null or empty are dropped, so the JSON list can be shorter than
            // result.
            if (!path.isNullOrEmpty()) {
                var resType = "image"
                // Holds the file extension, not a MIME type: "/x/a.jpg" gives "jpg".
                val mimeName = MimeTypeMap.getFileExtensionFromUrl(path.trim())
                val imagebase64 = withContext(Dispatchers.IO) {
                    // Only these four MIME types count as video; any other type, including other
                    // video types, is encoded from the whole file's bytes and labelled "image".
                    return@withContext if (localMedia.mimeType == PictureMimeType.MIME_TYPE_VIDEO || localMedia.mimeType == PictureMimeType.ofMP4() || localMedia.mimeType == "video/webm" || localMedia.mimeType == "video/x-matroska") {
                        resType = "video"
                        bitmapToBase64(getVideoThumb(path))
                    } else {
                        resType = "image"
                        getBase64StringFromFile(path)
                    }
                }
                Log.i(TAG, "onResult: " + path + "," + resType + "," + mimeName)
                map["path"] = "file://$path"
                map["base64"] = imagebase64
                map["resType"] = resType
                map["mimeName"] = mimeName
                resultList.add(map)
            }
        }
        Log.i(TAG, "选择的图片信息" + resultList.toJson())
        if (imageMulitListener != null) {
            imageMulitListener.imageMulitResult(resultList.toJson())
        }
    }

    private suspend fun singleImage(
        result: List<LocalMedia>,
        imageListener: ImageListener?
    ) {
        // Assumes the picker returned at least one item; an empty list would throw
        // IndexOutOfBoundsException here.
        val localMedia =
            result[0]
        SentryLogcatAdapter.e(TAG, "singleImage: " + localMedia.toJson())
        var path =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) localMedia.availablePath else localMedia.realPath
        if (!localMedia.cutPath.isNullOrEmpty()) {
            path = localMedia.cutPath
        }
        var resType = "image"
        val mimeName = MimeTypeMap.getFileExtensionFromUrl(path.trim())
        val imagebase64 = withContext(Dispatchers.IO) {
            return@withContext if (localMedia.mimeType == PictureMimeType.MIME_TYPE_VIDEO || localMedia.mimeType == PictureMimeType.ofMP4() || localMedia.mimeType == "video/webm" || localMedia.mimeType == "video/x-matroska") {
                resType = "video"
                bitmapToBase64(getVideoThumb(path))
            } else {
                resType = "image"
                getBase64StringFromFile(path)
            }
        }
        Log.i(TAG, "onResult: " + path + "," + resType + "," + mimeName)
        if (imageListener != null) {
            imageListener.imageResult(path, imagebase64, resType, mimeName)
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, then Base64 with DEFAULT flags, which inserts
     * line breaks, unlike the NO_WRAP output of getBase64StringFromFile. A null bitmap gives null.
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                baos.flush()
                baos.close()
                val bitmapBytes = baos.toByteArray()
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (baos != null) {
                    baos.flush()
                    baos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    interface ImageListener {
        fun imageResult(path: String, base64: String?, resType: String, mimeName: String?)
    }

    interface ImageMulitListener {
        fun imageMulitResult(json: String)
    }


    /**
     * Returns null only when the file cannot be opened. A read error part-way through is printed,
     * and the Base64 of the bytes read so far is still returned.
     */
    fun getBase64StringFromFile(absoluteFilePath: String?): String? {
        val inputStream: FileInputStream = try {
            val file = File(absoluteFilePath)
            SentryFileInputStream.Factory.create(FileInputStream(file), file)
        } catch (e: FileNotFoundException) {
            Log.i(TAG, "getBase64StringFromFile: ")
            e.printStackTrace()
            return null
        }
        val bytes: ByteArray
        val buffer = ByteArray(8192)
        var bytesRead: Int
        val output = ByteArrayOutputStream()
        try {
            // Reads in 8192-byte chunks: a 20000-byte file takes reads of 8192, 8192 and 3616
            // bytes before read returns -1.
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        bytes = output.toByteArray()
        // NO_WRAP keeps the whole encoding on one line, so it can be placed in JSON or passed
        // across the bridge without embedded newlines.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    fun getVideoThumb(path: String?): Bitmap? {
        try {
            // A null path makes File(path) throw NullPointerException, which the outer catch turns
            // into a null result.
            Log.i(TAG, "getVideoThumb----: " + path + File(path).length())
            val media = MediaMetadataRetriever()
            try {
                media.setDataSource(path)
                // frameAtTime with no time argument lets the retriever choose a representative
                // frame; it can be null.
                val bit = media.frameAtTime
                return bit
            } finally {
                // The retriever is released on both the return and the failure path, before any
                // exception reaches the outer catch, which then returns null.
                media.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
