/*
 * Takes an update URL, release notes and two flags from its start intent and, when the URL is
 * non-empty and an activity is in the foreground, shows an UpdateDialog. The dialog is suppressed
 * for the same URL on the same day unless the update is forced or the hint is forced. The dialog's
 * skip action calls openMarket, which opens a brand-specific app store when the device brand is
 * among the passed market codes; otherwise it requests storage or media permissions and then
 * downloads directly. A download clears a private APK folder and reports progress to both the
 * dialog and one notification, which turns into a tap-to-install entry when done, and the
 * installer is launched. showProgressNotification must run before the other notification methods,
 * because they dereference the manager and builder it stores.
 */
package com.quatavio.modules.versionupdate.update

import permission.PermissionHelper
import rom.RomHelper
import rom.AppInfo
import binder.LocalBinder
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
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.quatavio.base.Ktx
import com.quatavio.R
import java.io.File
import java.util.ArrayList
import apk.ApkDownloader
import apk.UpdateIntents
import lifecycle.ActivityTracker
import date.DateUtil

/**
 *  Description: 更新服务
 **/
class UpdateService : Service() {

    // 根据路径获取文件的名称
    fun getFileName(url: String?): String? = url?.split("/")?.last()

    // 获取应用files的路径
    fun getFilesDirPath(): String = Ktx.context.filesDir.path
    private var tag: String? = UpdateService::class.java.simpleName

    /**
     * Computed when the service instance is constructed; prepareApkDir empties and recreates this
     * folder before every download, so only the newest APK is kept there.
     */
    private val apkDir = "${getFilesDirPath()}/xmgjApkUpdate"

    // 下载的APK地址
    private var downloadUrl: String? = null
    private var content: String? = ""
    // 下载器
    val downloader by lazy { ApkDownloader() }

    /**
     * Replaced each time showUpdateDialog gets past its checks, and the previous dialog is
     * dismissed first; the private setter keeps that swap inside the service.
     */
    var dialog: UpdateDialog? = null
        private set
    private var mustUpdate: Boolean? = false
    private var mustUpdateHint: Boolean? = false

    // 授权请求码
    private var permissionRequestCode = 10101

    /**
     * Each code from the start intent is stored as both key and value, and the map is not cleared
     * between starts, so codes add up over repeated starts; openMarket checks only the keys
     * against the device brand.
     */
    private val marketCodes = mutableMapOf<String, String>()
    /**
     * onBind returns this binder, so a bound client receives a LocalBinder built around this
     * service.
     */
    private var binder: LocalBinder? = LocalBinder(this)
    private var skipHint = false

    companion object Launcher {
        val spName = "CHECK_VERSION_SP_NAME"
        private var requestCode = 1001

        /**
         * Extra keys here must match the ones read in onStartCommand, or the service sees null or
         * false values.
         */
        fun createIntent(
            context: Context,
            url: String?,
            content: String?,
            versionMarketCodeList: ArrayList<String>,
            isMust: Boolean?,
            isMustHint: Boolean?
        ): Intent {
            return Intent(context, UpdateService::class.java).apply {
                putExtra("content", content)
                putExtra("url", url)
                putExtra("isMust", isMust)
                putExtra("isMustHint", isMustHint)
                putStringArrayListExtra("versionMarketCodeList", versionMarketCodeList)
            }
        }

    }

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * 开始下载
     */
    private fun startDownload() {
        // Covers both a null and an empty URL before any notification is created.
        if (downloadUrl == null || downloadUrl!!.isEmpty()) {
            showToast("下载地址异常,无法正常下载")
            return
        }
        downloadUrl?.let { url ->
            showProgressNotification()
            // Resets the dialog bar to zero before the downloader sends its first progress
            // callback.
            setDownloaderProgress(0)

            // The file name is the last path segment, e.g. "a/b/app.apk" gives "app.apk", and it
            // is saved inside the folder that was just cleared.
            downloader.download(url, prepareApkDir(), getFileName(url), "apk", object : ApkDownloader.Callback {

                // The dialog moves to its finished state, and the same notification becomes the
                // install entry.
                override fun onFinished(url: String, filePath: String) {
                    dialog?.setDownloadComplete(filePath)
                    showInstallNotification(filePath)
                }


                override fun onProgress(url: String?, progress: Int) {
                    dialog?.setProgress(progress)
                    onDownloadProgress(progress)
                }

                // Removing the progress notification on failure keeps a stalled bar from staying
                // in the shade.
                override fun onFailed(url: String?) {
                    showToast("下载失败，请重试")
                    dialog?.setDownloadFailed()
                    cancelNotification()
                }
            })

        }
    }

    // 清空并重建下载目录，返回绝对路径
    private fun prepareApkDir(): String {
        // deleteRecursively drops earlier downloads, and mkdirs also creates any missing parent
        // folders.
        val dir = File(apkDir)
        dir.deleteRecursively()
        dir.mkdirs()
        return dir.absolutePath
    }

    /**通知栏*/
    private var mNotificationManager: NotificationManager? = null
    private var mNoticeBuilder: NotificationCompat.Builder? = null
    private var mNotification: Notification? = null
    private val notificationId = 469

    // 显示通知栏
    private fun showProgressNotification() {
        // Manager and builder are kept in fields because onDownloadProgress, cancelNotification
        // and showInstallNotification reuse them.
        mNotificationManager = Ktx.context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below API 26 channels do not exist, so the id stays empty; from 26 on, the app name is
        // both the channel id and the channel name, and creating a channel with an existing id
        // does not add a duplicate.
        var channelId = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = Ktx.context.resources.getString(R.string.app_name)
            val channel = NotificationChannel(
                channelId, Ktx.context.resources.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                enableLights(true)
                lightColor = Color.RED
                setShowBadge(true)
            }

            mNotificationManager?.createNotificationChannel(channel)

        }
        mNoticeBuilder = NotificationCompat.Builder(
            Ktx.context,
            channelId
        )
        // The bar starts at 0 of 100, and setOnlyAlertOnce stops the frequent progress updates
        // from alerting again.
        mNoticeBuilder!!.setContentTitle("正在更新...")
            .setSmallIcon(R.drawable.app_icon)
            .setLargeIcon(BitmapFactory.decodeResource(Ktx.context.resources, R.drawable.app_icon))
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentText("下载进度:0%")
            .setProgress(100, 0, false)
        mNotification = mNoticeBuilder!!.build()
        mNotificationManager?.notify(notificationId, mNotification)
    }

    private fun cancelNotification() {
        mNotificationManager?.cancel(notificationId)
    }

    // 下载进度
    private fun onDownloadProgress(progress: Int) {
        // Progress is expected in 0..100 to match the max of 100; e.g. 37 shows "下载进度:37%".
        // Reusing notificationId replaces the entry instead of adding a new one.
        mNoticeBuilder!!.setProgress(100, progress, false)
        mNoticeBuilder!!.setContentText("下载进度:$progress%")
        mNotification = mNoticeBuilder!!.build()
        mNotificationManager!!.notify(notificationId, mNotification)
    }

    // 下载进度
    private fun setDownloaderProgress(progress: Int) {
        dialog?.setProgress(progress)
    }

    // 下载完成，提示安装
    private fun showInstallNotification(filePath: String) {
        // The content intent opens the installer for the downloaded file; FLAG_IMMUTABLE is
        // required when targeting API 31 or higher.
        val mPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                Ktx.context, 0,
                UpdateIntents.createInstallIntent(Ktx.context, filePath),
                PendingIntent.FLAG_IMMUTABLE
            )

        } else {
            PendingIntent.getActivity(
                Ktx.context, 0,
                UpdateIntents.createInstallIntent(Ktx.context, filePath),
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        // 进度条最大安装时展示100%
        mNoticeBuilder!!.setContentTitle("下载完成")
            .setContentText("点击安装")
            .setProgress(100, 100, false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(false)
            .setContentIntent(mPendingIntent)

        // Posting with the same id turns the progress entry into the finished, tappable one.
        mNotification = mNoticeBuilder?.build()
        mNotificationManager!!.notify(notificationId, mNotification)
        // 启动安装
        UpdateIntents.install(Ktx.context, filePath)
    }

    /**
     * Each start overwrites the URL, notes and flags. super returns the default sticky mode, so a
     * restart can bring a null intent; that leaves the URL null, and the service stops itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        skipHint = false
        downloadUrl = intent?.getStringExtra("url")
        content = intent?.getStringExtra("content")
        "content:$content"
        // getBooleanExtra falls back to false, so these are null only when the intent itself is
        // null.
        mustUpdate = intent?.getBooleanExtra("isMust", false)
        mustUpdateHint = intent?.getBooleanExtra("isMustHint", false)
        intent?.getStringArrayListExtra("versionMarketCodeList")?.forEach {
            marketCodes[it!!] = it
        }

        // Without a foreground activity the dialog has nothing to attach to, so the service stops,
        // just as it does when the URL is missing.
        if (downloadUrl?.isNotEmpty() == true && ActivityTracker.isForeground()) {
            showUpdateDialog()
        } else {
            stopSelf()
        }


        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * 显示更新提示
     */
    private fun showUpdateDialog() {
        if (skipHint) {
            return
        }
        //根据不同的时期每天只显示一次
        val sp = getSharedPreferences(spName, MODE_PRIVATE)
        //上次提示时间
        val lastHintDate = sp.getString("hintDate", "")
        val nowHintDate = DateUtil.format("yyyy-MM-dd")
        val lastHintFile = sp.getString("hintFile", "")

        // A forced update is always shown. Otherwise the dialog is skipped only when the hint is
        // not forced, the stored date equals today's and the stored URL equals this one. These
        // flags are non-null here because this method runs only after a non-null intent gave a
        // URL.
        if (!mustUpdate!!) {
            if (!mustUpdateHint!! && lastHintDate.equals(nowHintDate, ignoreCase = false) &&
                lastHintFile.equals(downloadUrl, ignoreCase = false)
            ) {
                return
            }
        }

        // Dismissing first keeps two dialogs from stacking when the service is started again.
        dialog?.dismiss()
        // topActivity() is force-unwrapped; onStartCommand checked for a foreground activity just
        // before.
        dialog =
            UpdateDialog(ActivityTracker.topActivity()!!, downloadUrl, content, mustUpdate)
        dialog?.setOnSkipListener(object : UpdateDialog.OnSkipListener {
            override fun onSkip(filePath: String) {
                openMarket()
            }
        })
        dialog?.show()
    }

    // 打开对应品牌的应用市场，否则申请权限后下载
    fun openMarket() {
        // Needs a current activity, or the force-unwrap throws.
        val currentActivity = ActivityTracker.currentActivity()!!
        val pkg = AppInfo.packageName(currentActivity)
        val brand = RomHelper.brand()
        // A store is opened only when the brand is both in the market list and one of the five
        // handled labels. A listed brand outside those labels, or an unlisted one, falls back to
        // the permission request and a direct download.
        if (marketCodes.containsKey(brand)) {

            when (brand) {
                "HUAWEI" -> RomHelper.openHuawei(currentActivity, pkg)
                "HONOR" -> RomHelper.openHonor(currentActivity, pkg)
                "OPPO" -> RomHelper.openOppo(currentActivity, pkg)
                "VIVO" -> RomHelper.openVivo(currentActivity, pkg)
                "XIAOMI" -> RomHelper.openXiaomi(currentActivity, pkg)
                else -> {
                    requestPermissions()
                }
            }

        } else {
            requestPermissions()
        }

    }

    fun requestPermissions() {
        // From API 33 on, broad storage permissions are split into media permissions, so those are
        // requested instead.
        val perms = if (android.os.Build.VERSION.SDK_INT >= 33) {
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
        // When PermissionHelper invokes this callback, progress resets and the download starts;
        // the callback's argument is not inspected.
        PermissionHelper.request(
            permissionRequestCode,
            perms
        ) { _ ->
            setDownloaderProgress(0)
            startDownload()
        }

    }

    /**
     * 显示提示信息
     */
    fun showToast(msg: String) {
        Toast.makeText(Ktx.context, msg, Toast.LENGTH_SHORT).show()
    }

    fun dismissDialog() {
        dialog?.dismiss()
    }

    override fun onDestroy() {
        Log.i(tag, "onDestroy: ")
        // Dismisses the dialog so it does not outlive the stopped service.
        dismissDialog()
        super.onDestroy()
    }


}
