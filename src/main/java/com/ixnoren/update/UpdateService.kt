/*
 * Runs the in-app update flow: an intent from getUpdateIntent carries the APK url, the release
 * text and two flags, and onStartCommand reads them into fields. It then shows a
 * DownloadProgressDialog over KtxActivityManger.firstActivity unless the dialog is suppressed for
 * today. The dialog's download button leads to checkPermissions, then download, which streams the
 * file through DownloadUtil into downPath. Each progress value goes to both the dialog and one
 * notification, and success turns that notification into a tap-to-install entry. initNotification
 * must run before the progress and install steps, because they dereference the builder and manager
 * with !!.
 */
package com.ixnoren.update

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.ixnoren.R
import com.altelin.Ktx
import com.altelin.download.DownloadUtil
import com.altelin.download.InstallUtils
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.utils.DateUtil
import com.altelin.utils.PermissionManger

import java.io.File
import java.io.IOException

import pub.devrel.easypermissions.EasyPermissions

class UpdateService : Service() {
    var progressDialog: DownloadProgressDialog? = null
    var url: String? = null
    var TAG = this.javaClass.simpleName

    //下载路径
    val downPath = getLocalPath() + "/xmgj"

    /**
     * Created lazily, so no DownloadUtil exists until the first download actually starts.
     */
    val downLoadUtils: DownloadUtil by lazy {
        DownloadUtil()
    }

    /**
     * Stays null until initNotification runs; setNotifyProgress and startInstall assume download
     * has already called it.
     */
    private var mNoticeBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManager? = null
    private var mNotification: Notification? = null
    /**
     * One id is used for the progress and finished states, so each notify replaces the previous
     * notification instead of adding another.
     */
    private val NOTIFY_ID = 469

    /**
     * Read with !! in showUpdateDialog. That is sound only because a null intent also leaves url
     * null, and onStartCommand then stops before the dialog is shown.
     */
    var isMust: Boolean? = false//是否强制更新
    var isMustHint: Boolean? = false//是否每次都显示提示更新弹窗
    /**
     * Request code that ties the listener registered in checkPermissions to its matching
     * permission request.
     */
    var permissionCode = 10101
    var content: String? = ""

    private var lastProgress = 0

    private var isDestory = false

    /**
     * Each start overwrites url, content and the flags, so a later start replaces the update that
     * the dialog and download will use.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isDestory = false
        Log.d(TAG, "onStartCommand")
        this.url = intent?.getStringExtra("url")
        content = intent?.getStringExtra("content")
        Log.d(TAG, "content:$content")
        isMust = intent?.getBooleanExtra("isMust", false)
        isMustHint = intent?.getBooleanExtra("isMustHint", false)
        // The dialog is built on firstActivity!!, so without a url or a live activity there is
        // nothing to show and the service stops itself.
        if (url.isNullOrEmpty() || !KtxActivityManger.isHaveActivity()) {
            stopSelf()
            return super.onStartCommand(intent, flags, startId)
        }
        showUpdateDialog()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun showUpdateDialog() {
        if (isDestory) {
            return
        }
        //每天显示一次
        val sharedPreferences = getSharedPreferences(CHECK_VERSION_SP_NAME, Context.MODE_PRIVATE)
        val hintDate = sharedPreferences.getString("hintDate", "")
        val currentDate = DateUtil.getCurDate("yyyy-MM-dd")
        val hintFile = sharedPreferences.getString("hintFile", "")
        // Either flag forces the dialog. Otherwise it appears only when the stored date differs
        // from today's yyyy-MM-dd string or the stored url differs from this one. A matching date
        // and url skip it, while a new day or a new url shows it again.
        if ((isMust!! || isMustHint!!) || (hintDate != currentDate || hintFile != url)) {
            // Dismisses any earlier dialog so repeated starts do not stack dialogs.
            progressDialog?.dismiss()
            progressDialog = DownloadProgressDialog(KtxActivityManger.firstActivity!!, url, content, isMust)
            progressDialog?.dialogBtnCallBack = object : DownloadProgressDialog.DialogBtnCallBack {
                // The url passed by the dialog is ignored, and the download uses the service's url
                // field.
                override fun downLoadApk(url: String?) {
                    this@UpdateService.downLoadApk()
                }
            }
            progressDialog?.show()
        }
    }

    /**
     * 下载apk文件
     */
    fun downLoadApk() {
        checkPermissions()
    }

    /**
     * 请求存储权限
     */
    fun checkPermissions() {
        // Picks the permission set by SDK level: the three media-read permissions on API 33 and
        // above, and the legacy write/read storage pair below it.
        val perms: Array<String> = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        // With no current activity, nothing happens: no download, no request and no toast.
        KtxActivityManger.firstActivity?.apply {
            Log.i(TAG, "请求权限")
            if (EasyPermissions.hasPermissions(this, *perms)) {
                this@UpdateService.showProgress(0)
                this@UpdateService.download()
            } else {
                // The listener is registered under permissionCode before the request, so the
                // result is routed back here. The granted path does the same as the
                // already-granted branch.
                PermissionManger.addPermissionListener(permissionCode, object : PermissionManger.PermissionListener {
                    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                        this@UpdateService.showProgress(0)
                        this@UpdateService.download()

                    }

                    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                        this@UpdateService.showToast("获取权限失败")
                    }
                })
                PermissionManger.requestPermission(permissionCode, perms, "存储")
            }
        }

    }

    fun download() {
        // Re-checks url because download can also be called directly.
        if (url.isNullOrEmpty()) {
            showToast("下载地址异常,无法正常下载")
            return
        }
        url?.apply {
            // Builds and posts the 0% notification before the download starts, so the first
            // progress callback finds the builder set.
            initNotification()
            this@UpdateService.showProgress(0)
            downLoadUtils.download(
                this, downPath,
                getFileName(this),
                "apk",
                object : DownloadUtil.OnDownloadListener {
                    override fun onDownloadSuccess(tag: String?, path: String) {
                        this@UpdateService.progressDialog?.downSuccess(path)
                        this@UpdateService.startInstall(path)
                    }

                    // The value is treated as a percent, since the notification bar's maximum is
                    // 100.
                    override fun onDownloading(tag: String?, progress: Int) {
                        this@UpdateService.progressDialog?.setProgress(progress)
                        this@UpdateService.setNotifyProgress(progress)
                    }

                    // Clears the notification so no stuck progress bar remains, and hands the
                    // dialog back via downloadFile.
                    override fun onDownloadFailed(tag: String?) {
                        this@UpdateService.showToast("下载失败，请重试")
                        this@UpdateService.progressDialog?.downloadFile()
                        this@UpdateService.removeNotify()
                    }
                }
            )
        }
    }

    /**
     * For example, progress 42 gives a bar at 42 of 100 and the text "下载进度:42%". setOnlyAlertOnce
     * keeps these repeated posts from re-alerting.
     */
    private fun setNotifyProgress(progress: Int) {
        mNoticeBuilder!!.apply {
            this.setProgress(100, progress, false)
            this.setContentText("下载进度:$progress%")
        }
        mNotification = mNoticeBuilder!!.build()
        mNotificationManager!!.notify(NOTIFY_ID, mNotification)
    }

    private fun startInstall(path: String) {
        // Both branches build the same immutable PendingIntent for InstallUtils' install intent on
        // the downloaded path.
        val mPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                Ktx.app, 0, InstallUtils.getInstallIntent(Ktx.app, path),
                PendingIntent.FLAG_IMMUTABLE
            )
        } else {
            PendingIntent.getActivity(
                Ktx.app, 0, InstallUtils.getInstallIntent(Ktx.app, path),
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        //重新显示
        mNoticeBuilder!!.setContentTitle("下载完成")
            .setContentText("点击安装")
            .setProgress(100, 100, false)
            .setPriority(NotificationCompat.PRIORITY_MAX) //设置该通知优先级
            .setAutoCancel(false) //点击通知后不自动取消
            .setContentIntent(mPendingIntent)
        mNotification = mNoticeBuilder?.build()
        mNotificationManager!!.notify(NOTIFY_ID, mNotification)
        // Also launches the installer at once, so the notification only serves as a way back to
        // it.
        InstallUtils.installApk(Ktx.app, path!!)
    }

    /**
     * On API 26+ the channel uses the app name as both id and label. A channel is required there
     * before a notification can be posted.
     */
    private fun initNotification() {
        var channelId = ""
        mNotificationManager = Ktx.app.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Ktx.app.resources.getString(R.string.app_name)
            val channel = NotificationChannel(
                channelId, Ktx.app.resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.setShowBadge(true)
            mNotificationManager?.createNotificationChannel(channel)
        }
        mNoticeBuilder = NotificationCompat.Builder(Ktx.app, channelId)
        mNoticeBuilder?.setContentTitle("正在更新...")
            ?.setSmallIcon(R.mipmap.ic_launcher)
            ?.setLargeIcon(BitmapFactory.decodeResource(Ktx.app.resources, R.mipmap.ic_launcher))
            ?.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            ?.setPriority(NotificationCompat.PRIORITY_MAX)
            ?.setAutoCancel(false) //点击通知后不自动取消
            ?.setOnlyAlertOnce(true) //仅通知一次
            ?.setContentText("下载进度:0%")
            ?.setProgress(100, 0, false)
        mNotification = mNoticeBuilder?.build()
        mNotificationManager?.notify(NOTIFY_ID, mNotification)
    }

    private fun removeNotify() {
        mNotificationManager?.cancel(NOTIFY_ID)
    }

    /**
     * Android N及以上使用应用私有目录，否则使用外部存储根目录
     */
    fun getLocalPath(): String {
        // Evaluated during construction to build downPath, so Ktx.app must already be set up when
        // the service is created. On N+ this is the app's internal files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Ktx.app.filesDir.path
        }
        // Below N, downloads go under the external storage root.
        val storagePath = Environment.getExternalStorageDirectory().path
        val file = File(storagePath)
        if (file.mkdirs()) {
        } else {
            try {
                file.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return storagePath
    }

    private fun showProgress(int: Int) {
        progressDialog?.setProgress(int)
    }

    private fun dissmissDialog() {
        progressDialog?.dismiss()
    }

    /**
     * 根据地址获取文件名字
     * @param url
     * @return
     */
    fun getFileName(url: String?): String? {
        // Takes the text after the last slash, so "a/b/app.apk" gives "app.apk". A query string
        // stays in the name, so "x/app.apk?v=2" gives "app.apk?v=2".
        val strings = url?.split("/")?.toTypedArray()
        return strings?.get(strings.size - 1)
    }

    fun showToast(msg: String) {
        Toast.makeText(Ktx.app, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy: ")
        // Only the dialog is closed here; the shown code does not stop the download or remove the
        // notification.
        dissmissDialog()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        var MESSENGER_CODE = 1001
        /**
         * Name of the preferences file that showUpdateDialog reads hintDate and hintFile from.
         */
        val CHECK_VERSION_SP_NAME = "CHECK_VERSION_SP_NAME"
        fun getUpdateIntent(
            context: Context,
            url: String?,
            content: String?,
            isMust: Boolean? = false,
            isMustHint: Boolean? = false
        ): Intent {
            // The extra keys must match those read in onStartCommand.
            val intent = Intent(context, UpdateService::class.java)
            intent.putExtra("content", content)
            intent.putExtra("url", url)
            intent.putExtra("isMust", isMust)
            intent.putExtra("isMustHint", isMustHint)
            return intent
        }
    }
}
