/*
 * Saves a remote file through UpdateDownloadUtil into an xmgj folder, under public Downloads on
 * API 24 and above or under the external storage root otherwise. The saved name is fileName plus a
 * timestamp plus ".docx". On success the saved path goes to the callback; on failure only a toast
 * appears and the callback is not called. Progress reports are ignored.
 */
package com.altelin.download

import android.os.Build
import android.os.Environment
import android.util.Log
import com.quatavio.base.ext.ToastUtils
import com.quatavio.base.utils.DateUtil
import com.quatavio.modules.versionupdate.UpdateDownloadUtil
import java.io.File
import java.io.IOException

//文件下载管理类
object FileSaveUtils {
    var TAG = this.javaClass.simpleName
    /**
     * 保存下载的文件到系统公共目录
     * [url]下载地址
     * [fileName]保存文件的文件名
     */
    fun downloadFileToPublic(url:String,fileName:String,callback:((String)->Unit)){
        val path = "${getFilePath()}/xmgj"
        Log.i(TAG, "downloadFileToPublic: $path")
        val da = UpdateDownloadUtil()
        // For fileName "report", the saved name is "report", then a 14-digit yyyyMMddHHmmss
        // timestamp, then ".docx".
        da.download(url, path, "${fileName}${DateUtil.getCurDate("yyyyMMddHHmmss")}.docx", "docx", object : UpdateDownloadUtil.OnDownloadListener{
            override fun onDownloadSuccess(tag:String,filePath: String) {
                callback.invoke(filePath)
            }

            override fun onDownloading(tag:String,progress: Int) {

            }

            override fun onDownloadFailed(tag:String) {
               ToastUtils.showToast("文件保存失败")
            }
        })
    }
    // 获取下载文件路径
    private fun getFilePath(): String? {
        if (Build.VERSION.SDK_INT >= 24) {
            val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            return file?.path
        } else {
            val file = Environment.getExternalStorageDirectory().path
            val fileDir = File(file)
            // mkdirs returns false when the directory already exists or cannot be made. Either way
            // createNewFile is tried, and an IOException is only printed, so the root path is
            // returned regardless.
            if (!fileDir.mkdirs()) {
                try {
                    fileDir.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return file
        }
    }

    /**
     * 从url中截取文件名
     */
    fun getFileName(url: String?): String? {
        // Takes the text after the last slash: "a/b/c.apk" gives "c.apk", a trailing slash gives
        // "", a string with no slash is returned whole, and null stays null.
        return url?.split("/")?.last()
    }
}
