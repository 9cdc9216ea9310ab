/*
 * Opens the media picker on the current activity and turns the picked files into local paths plus
 * Base64 strings for a listener supplied by the caller. chooseImage sets up the picker with
 * sandbox copying, compression and Glide loading. When the user confirms, a coroutine hands the
 * result to muiltImage or singleImage, depending on isMuilt. Both choose the best path per item
 * and encode it on the IO dispatcher, using a thumbnail frame for a video and the raw file bytes
 * for anything else, then call the listener. Listeners are passed per call, so TAG is the only
 * shared state.
 */
package com.altelin.image

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap

import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.UriToFileTransformEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.SandboxTransformUtils
import com.quatavio.base.ext.toJson
import com.altelin.lifecycle.KtxActivityManger

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Describe: 文件，图片，视频选择从相册,type:image,video.当相册是图片时，可以通过实现对应接口监听到相册选的图片后的回调
 */
object ChooseImageUtils {
    /**
     * Log tag for every message below, taken from this object's class simple name.
     */
    var TAG = this::class.java.simpleName


    /**
     * 选择图片，type：格式，isMuilt:是否多选
     */
    fun chooseImage(
        type: String? = "",
        num: Int? = 1,
        isMuilt: Boolean? = false,
        imageListener: ImageListener?,
        imageMulitListener: ImageMulitListener?
    ) {
        // The picker always runs in MULTIPLE mode with up to num items, whatever isMuilt says;
        // isMuilt only decides how the result is reported. A null num throws at num!!. Type "all"
        // and "video" select those filters, while "", null or any other value falls back to
        // images.
        PictureSelector.create((KtxActivityManger.currentActivity) as Context)
            .openGallery(
                when (type) {
                    "all" -> SelectMimeType.ofAll()//全部文件
                    "video" -> SelectMimeType.ofVideo()//视频
                    "" -> SelectMimeType.ofImage()//图片 默认
                    else -> SelectMimeType.ofImage()//默认图片
                }
            )
            .setSelectionMode(SelectModeConfig.MULTIPLE)
            .setMaxSelectNum(num!!)
            .isDisplayCamera(true)
            .setSandboxFileEngine(object : UriToFileTransformEngine {
                // Copies each picked source into the app sandbox and reports the copy against its
                // original path, which is where sandboxPath comes from later.
                override fun onUriToFileAsyncTransform(
                    context: Context?,
                    srcPath: String?,
                    mineType: String?,
                    call: OnKeyValueResultCallbackListener?
                ) {
                    call!!.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType))
                }
            })
            .setCompressEngine(ImageFileCompressEngine())
            .setCameraImageFormat(".jpeg")
            .setCameraVideoFormat(".mp4")
            .setImageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // GlobalScope.launch runs on the default background dispatcher, so both
                    // listeners are called off the main thread and must switch threads themselves
                    // before touching views.
                    GlobalScope.launch {
                        if (isMuilt!!) muiltImage(result, imageMulitListener)
                        else singleImage(result, imageListener)
                    }
                }

                // Cancelling reports an empty JSON array to the multi listener only; an
                // ImageListener receives nothing.
                override fun onCancel() {
                    imageMulitListener?.imageMulitResult("[]")
                }
            })
    }

    /**
     * Builds one map per usable item with keys path, base64, resType and mimeName, then hands the
     * whole list to the listener as one JSON string. Items whose path ends up empty are dropped,
     * so the array can be shorter than list.
     */
    suspend fun muiltImage(
        list: List<LocalMedia>,
        imageMulitListener: ImageMulitListener?
    ) {
        var resultList = ArrayList<HashMap<String, Any?>>()

        for (i in list) {
            Log.e(TAG, "muiltImage: " + toJson(i))
            val map = HashMap<String, Any?>()
            //判断如果是Android 10 及以上就使用沙盒目录，否则用真实目录
            var path =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    i.sandboxPath
                } else {
                    i.realPath
                }
            // 是否压缩图片
            if (!i.compressPath.isNullOrEmpty()) {
                // A compressed copy, when present, takes priority over both the sandbox path and
                // the real path.
                path = i.compressPath
            }
            if (path.isNullOrEmpty()) continue
            var resType = "image"
            // Extension taken from the path, for example "jpg" for ".../IMG_1.jpg".
            val mimeName = MimeTypeMap.getFileExtensionFromUrl(path.trim())
            // 视频取缩略图转 base64，图片直接读取文件转 base64
            val base64 = withContext(Dispatchers.IO) {
                // resType is assigned inside the IO block and read only after withContext returns.
                // Video thumbnails are encoded with Base64.DEFAULT, which breaks lines every 76
                // characters, while file bytes use NO_WRAP, so the two kinds of string differ in
                // format.
                if (PictureMimeType.isHasVideo(i.mimeType)) {
                    resType = "video"
                    bitmapToBase64(getVideoThumb(path))
                } else {
                    getBase64StringFromFile(path)
                }
            }
            Log.i(TAG, "onResult: $path,$resType,$mimeName")
            map["path"] = "file://$path"
            map["base64"] = base64
            map["resType"] = resType
            map["mimeName"] = mimeName
            resultList.add(map)
        }
        Log.i(TAG, "选择的图片信息" + toJson(resultList))
        imageMulitListener?.imageMulitResult(toJson(resultList))
    }

    /**
     * Reports only the first selected item, as separate fields rather than JSON. list must not be
     * empty because list[0] is read directly, and unlike muiltImage an empty path is not skipped.
     */
    suspend fun singleImage(
        list: List<LocalMedia>,
        imageListener: ImageListener?
    ) {
        val i = list[0]
        Log.e(TAG, "singleImage: " + toJson(i))
        //判断如果是Android 10 及以上就使用沙盒目录，否则用真实目录
        var path = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            i.sandboxPath
        } else {
            i.realPath
        }
        // 是否压缩图片
        if (!i.compressPath.isNullOrEmpty()) {
            path = i.compressPath
        }
        var resType = "image"
        val mimeName = MimeTypeMap.getFileExtensionFromUrl(path.trim())

        // 视频取缩略图转 base64，图片直接读取文件转 base64
        val base64 = withContext(Dispatchers.IO) {
            if (PictureMimeType.isHasVideo(i.mimeType)) {
                resType = "video"
                bitmapToBase64(getVideoThumb(path))
            } else {
                getBase64StringFromFile(path)
            }
        }

        Log.i(TAG, "onResult: $path,$resType,$mimeName")

        imageListener?.imageResult(path, base64, resType, mimeName)
    }


    /**
     * Receives the bare path, its Base64 (null when the file or thumbnail could not be read),
     * "image" or "video", and the extension.
     */
    interface ImageListener {
        fun imageResult(path: String, base64: String?, resType: String, mimeName: String)

    }

    /**
     * Receives a JSON array of item maps, or "[]" on cancel.
     */
    interface ImageMulitListener {
        fun imageMulitResult(json: String)

    }


    //    视频获取缩略图
    fun getVideoThumb(path: String?): Bitmap? {

        // Any exception, including a bad data source, yields null; the inner finally releases the
        // retriever even when the frame is returned.
        var bitmap: Bitmap?
        try {
            Log.i(TAG, "getVideoThumb----: $path${File(path).length()}")
            val media = MediaMetadataRetriever()
            try {
                media.setDataSource(path)
                return media.frameAtTime
            } finally {
                media.release()
            }
        } catch (e: java.lang.Exception) {
            bitmap = null
            e.printStackTrace()
            return bitmap
        }
    }

    /**
     * Returns null for a null bitmap, otherwise the JPEG bytes at quality 100 encoded with
     * Base64.DEFAULT.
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
                // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray
                // still works after close and the second close in finally changes nothing.
                val bitmapBytes: ByteArray = baos.toByteArray()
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

    /**
     * Reads the whole file into memory in 8 KB chunks and returns it as single-line Base64; a
     * missing file gives null.
     */
    fun getBase64StringFromFile(absoluteFilePath: String?): String? {
        var inputStream: InputStream? = null
        inputStream = try {
            FileInputStream(File(absoluteFilePath))
        } catch (e: FileNotFoundException) {
            Log.i(TAG, "getBase64StringFromFile: ")
            e.printStackTrace()
            return null
        }
        val bytes: ByteArray
        val buffer = ByteArray(8192)
        var bytesRead = 0
        val output = ByteArrayOutputStream()
        try {
            while (inputStream!!.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // After a read error the loop stops early, and the bytes read up to that point are still
        // encoded and returned.
        bytes = output.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }


}
