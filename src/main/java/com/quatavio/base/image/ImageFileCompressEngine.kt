/*
 * Compresses the images chosen in the picker with Luban and reports each result back as a pair of
 * source and compressed path. onStartCompress sets the output naming and a filter that decides
 * which sources are compressed. A listener then forwards each success or failure through call.
 */
package com.quatavio.base.image

import android.content.Context
import android.net.Uri

import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.utils.DateUtils

import java.io.File

import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener
import top.zibin.luban.OnRenameListener

class ImageFileCompressEngine : CompressFileEngine {
    override fun onStartCompress(context: Context?, source: ArrayList<Uri>?, call: OnKeyValueResultCallbackListener?) {
        // ignoreBy(100) leaves files under 100 KB uncompressed, since Luban measures this
        // threshold in KB.
        Luban.with(context).load(source).ignoreBy(100)
            .setRenameListener(object : OnRenameListener {
                override fun rename(fileName: String): String {
                    val indexOf = fileName.lastIndexOf(".")
                    // Keeps the original extension, or ".jpg" if the name has no dot, so
                    // "IMG_1.png" becomes the generated CMP_ name plus ".png".
                    val  postfix: String = if (indexOf != -1) fileName.substring(indexOf) else ".jpg"
                    return DateUtils.getCreateFileName("CMP_") + postfix
                }
            }).filter(object : CompressionPredicate {
                override fun apply(path: String): Boolean {
                    // A path that passes the local-image check is always compressed; any other
                    // path is compressed unless it is a GIF URL.
                    return if (PictureMimeType.isUrlHasImage(path) && !PictureMimeType.isHasHttp(path)) {
                        true
                    } else !PictureMimeType.isUrlHasGif(path)
                }
            })
            .setCompressListener(object : OnNewCompressListener {
                override fun onStart() {

                }

                override fun onSuccess(source: String?, compressFile: File) {
                    call?.onCallback(source,compressFile.absolutePath)
                }

                override fun onError(source: String?, e: Throwable?) {
                    // On failure, reports null for that source instead of a compressed path.
                    call?.onCallback(source, null)
                }

            }).launch()
    }
}
