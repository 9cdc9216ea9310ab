/*
 * Builds and launches the system installer intent for a downloaded APK file. installApk checks the
 * path first and then starts the intent from getInstallIntent. That intent uses a FileProvider
 * content URI on Android 7.0 and above, and a file URI below.
 */
package com.quatavio.base.download

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/**
 * 安装下载好的 APK。
 *
 * 7.0 起文件经 FileProvider（清单里的 MineFileProvider，authority 为 包名.fileprovider，路径见
 * xml/file_paths）以 content:// 交给安装器，并授予读权限；更早的系统直接用 file://。
 */
object InstallUtils {
    private const val APK_TYPE = "application/vnd.android.package-archive"

    /** 安装 [path] 处 APK 的 Intent（可从非 Activity 的 Context 启动） */
    fun getInstallIntent(context: Context, path: String?): Intent {
        // A null path becomes an empty one here; installApk rejects both before calling, but
        // direct callers still get an intent.
        val file = File(path ?: "")
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, APK_TYPE)
        return intent
    }

    /**
     * 打开安装界面。
     * @return 文件存在且有应用接下了安装 Intent 时为 true
     */
    fun installApk(context: Context, path: String?): Boolean {
        // A missing path, or one that is not a regular file, returns false without starting
        // anything.
        if (path.isNullOrEmpty() || !File(path).isFile) {
            return false
        }
        return try {
            context.startActivity(getInstallIntent(context, path))
            true
        } catch (e: Exception) {
            false
        }
    }
}
