/*
 * Runs an Android service that, when started with an update intent, decides whether to show an
 * update dialog. From that dialog it either sends the user to the device brand's app market or
 * downloads the APK and installs it. onStartCommand copies the extras into fields and calls
 * showUpdateDialog; the dialog's download button calls doVersionUpdate, which picks a market or
 * falls back to downLoadApk, which asks for storage permissions before download runs. Download
 * progress goes to both the dialog and one ongoing notification under a fixed id, and on success
 * that notification becomes a tap-to-install one. dissmissDialog closes the dialog, stops the
 * download and removes the notification together, and also runs on destroy.
 */
package com.quatavio.modules.versionupdate

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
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
import com.quatavio.R
import com.quatavio.base.Ktx
import com.quatavio.base.download.InstallUtils
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.utils.DateUtil
import com.quatavio.context.PermissionAction
import com.quatavio.utils.DeviceUtils
import com.quatavio.utils.EnvUtil
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File

class UpdateService : Service() {

    /**
     * Created by showUpdateDialog on an activity; the download callbacks push progress, success
     * and failure into it.
     */
    var progressDialog: DownloadProgressDialog? = null

    var url: String? = null
    var isMust: Boolean? = false
    var binder = UpdateBinder(this)

    var content: String? = ""

    var isMustHint: Boolean? = false
    private var mNotificationManager: NotificationManager? = null
    private var mNoticeBuilder: NotificationCompat.Builder? = null
    private var mNotification: Notification? = null
    /**
     * Shared by every notify and cancel call, so each update replaces or removes the same
     * notification instead of stacking new ones.
     */
    private val NOTIFY_ID = 469

    val downLoadUtils: UpdateDownloadUtil by lazy {
        UpdateDownloadUtil()
    }

    /**
     * Set at construction from getLocalPath, which reads Ktx.app.filesDir, so Ktx.app must already
     * be set when the service object is created.
     */
    val downApkUpdatePath: String? = this.getLocalPath() + "/xmgjApkUpdate"

    @TargetApi(Build.VERSION_CODES.O)
    private fun initNotification() {
        // Stays empty below Android O, where the builder ignores the channel id; from O it is the
        // app name, so the channel created here and the builder use the same id.
        var CHANNEL_ID = ""
        mNotificationManager = Ktx.app.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = Ktx.app.getResources().getString(R.string.app_name)
            val channel = NotificationChannel(
                CHANNEL_ID,
                Ktx.app.getResources().getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.setShowBadge(true)
            if (null != mNotificationManager) {
                mNotificationManager?.createNotificationChannel(channel)
            }
        }
        // The builder is kept in a field so setNotifyProgress and startInstall can update this
        // notification; ongoing and not auto-cancelled, it cannot be swiped away during the
        // download.
        mNoticeBuilder = NotificationCompat.Builder(Ktx.app, CHANNEL_ID)
        mNoticeBuilder?.setContentTitle("正在更新...")
            ?.setSmallIcon(R.mipmap.ic_launcher)
            ?.setLargeIcon(
                BitmapFactory.decodeResource(
                    Ktx.app.getResources(),
                    R.mipmap.ic_launcher,
                ),
            )
            ?.setDefaults(Notification.DEFAULT_LIGHTS)
            ?.setPriority(Notification.PRIORITY_MAX)
            ?.setAutoCancel(false)
            ?.setOngoing(true)
            ?.setContentText("下载进度:0%")
            ?.setProgress(100, 0, false)
        mNotification = mNoticeBuilder!!.build()
        mNotificationManager?.notify(NOTIFY_ID, mNotification)
    }

    private fun removeNotify() {
        mNotificationManager?.cancel(NOTIFY_ID)
    }

    private fun setNotifyProgress(progress: Int) {
        // Does nothing until initNotification has built the builder, which happens only when
        // download starts.
        if (null == mNoticeBuilder) {
            return
        }

        mNoticeBuilder?.setProgress(100, progress, false)
        mNoticeBuilder?.setContentText("下载进度:${progress}%")
        mNotification = mNoticeBuilder?.build()
        mNotificationManager!!.notify(NOTIFY_ID, mNotification)
    }

    private fun showProgress(progress: Int) {
        progressDialog?.setProgress(progress)
    }

    private fun showUpdateDialog() {
        // Skips the dialog when isDestory is set; onStartCommand resets it to false on each start.
        if (isDestory) {
            return
        }
        // Clears any earlier dialog, download and notification so a repeated start leaves only one
        // fresh dialog.
        dissmissDialog()
        val sharedPreferences = getSharedPreferences(CHECK_VERSION_SP_NAME, Activity.MODE_PRIVATE)
        val hintDate = sharedPreferences.getString("hintDate", "")
        val curDate = DateUtil.getCurDate("yyyy-MM-dd")
        // The dialog shows if the update is mandatory, the hint is forced, the stored hintDate is
        // not today, or the stored hintFile differs from the current url; with neither flag set
        // and both stored values matching, nothing is shown.
        val hintFile = sharedPreferences.getString("hintFile", "")
        // 满足强制条件(必须)、强制提醒、新版本
        if (isMust ?: false ||
            isMustHint ?: false ||
            !hintDate.equals(curDate) ||
            !hintFile.equals(url)
        ) {
            // Prefers the focused activity and falls back to the first tracked one; with neither,
            // the dialog has no window to attach to, so it logs and returns.
            val currentActivity = KtxActivityManger.focusedActivity
                ?: KtxActivityManger.getFirstActivity()
            if (currentActivity == null) {
                SentryLogcatAdapter.e(TAG, "No activity for update dialog")
                return
            }
            progressDialog = DownloadProgressDialog(currentActivity, url, content, isMust)
            progressDialog?.dialogBtnCallBack = object : DownloadProgressDialog.DialogBtnCallBack {
                // Cancelling stops the download and removes the notification but does not stop the
                // service.
                override fun cancelDownLoadApk() {
                    downLoadUtils.clear()
                    removeNotify()
                }

                // The url argument is not used; doVersionUpdate works from the service's own url
                // field.
                override fun downLoadApk(url: String?) {
                    doVersionUpdate()
                }
            }
            progressDialog?.show()
        }
    }

    private fun startInstall(path: String?) {
        // Both branches build the same immutable PendingIntent that opens the installer for the
        // downloaded file.
        val intent = if (Build.VERSION.SDK_INT >= 31) {
            PendingIntent.getActivity(
                Ktx.app,
                0,
                InstallUtils.getInstallIntent(Ktx.app!!, path),
                PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            PendingIntent.getActivity(
                Ktx.app,
                0,
                InstallUtils.getInstallIntent(Ktx.app!!, path),
                PendingIntent.FLAG_IMMUTABLE,
            )
        }

        // Needs mNoticeBuilder to be non-null, which holds because startInstall is reached only
        // from download's success callback after initNotification has run.
        mNoticeBuilder!!.setContentTitle("下载完成")
            .setContentText("点击安装")
            .setProgress(100, 100, false)
            .setPriority(Notification.PRIORITY_MAX)
            .setAutoCancel(false)
            .setContentIntent(intent)
        mNotification = mNoticeBuilder?.build()
        mNotificationManager!!.notify(NOTIFY_ID, mNotification)
        // Opens the installer at once; the notification above still leads there if the user leaves
        // it.
        InstallUtils.installApk(Ktx.app!!, path)
    }

    /**
     * Called from showUpdateDialog before a new dialog and from onDestroy.
     */
    fun dissmissDialog() {
        progressDialog?.dismiss()
        downLoadUtils.clear()
        removeNotify()
    }

    var TAG: String? = UpdateService::class.java.simpleName;

    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    /**
     * Request code passed to PermissionAction.run for the storage permission request.
     */
    var permissionCode: Int = 10101

    override fun onDestroy() {
        Log.i(TAG, "onDestroy: ")
        dissmissDialog()
        super.onDestroy()
    }

    /**
     * Keys and values are the same brand strings; doVersionUpdate only checks whether a key is
     * present.
     */
    var versionMarketCodeMap: MutableMap<String, String> = mutableMapOf()
    private var isDestory = false
    private var lastProgress = 0

    /**
     * Each start resets the state from the intent; with a null intent, isMust and isMustHint
     * become null, which the dialog check treats as false.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isDestory = false
        this.url = intent?.getStringExtra("url")
        this.content = intent?.getStringExtra("content")
        this.isMust = intent?.getBooleanExtra("isMust", false)
        this.isMustHint = intent?.getBooleanExtra("isMustHint", false)
        versionMarketCodeMap.clear()
        intent?.getStringArrayListExtra("versionMarketCodeList")?.forEach {
            versionMarketCodeMap[it] = it
        }
        // With no url or no tracked activity the service stops itself and shows nothing.
        if (this.url == null || this.url!!.isEmpty() || !KtxActivityManger.isHaveActivity()) {
            this.stopSelf()
            // url为空或没有Activity,则关闭服务
            return super.onStartCommand(intent, flags, startId)
        }
        showUpdateDialog()
        return super.onStartCommand(intent, flags, startId)
    }
    // 开启下载+安装
    private fun download() {
        // Guards against a url that was cleared or never set before download is reached.
        if (url.isNullOrEmpty()) {
            showToast("下载地址异常,无法正常下载")
            return
        }
        // The notification is created only here, so progress and install updates take effect only
        // once a download has started.
        initNotification()
        showProgress(0)
        // The file name is the url's last path segment, for example ".../files/app.apk" gives
        // "app.apk".
        downLoadUtils.download(
            url,
            initDownloadApkUpdateDir(),
            getFileName(url),
            "apk",
            object : UpdateDownloadUtil.OnDownloadListener {
                override fun onDownloading(tag: String?, progress: Int) {
                    progressDialog?.setProgress(progress)
                    setNotifyProgress(progress)
                }

                override fun onDownloadSuccess(tag: String?, path: String?) {
                    progressDialog?.downSuccess(path)
                    startInstall(path)
                }

                // On failure the dialog is told through downloadFile and the progress notification
                // is removed.
                override fun onDownloadFailed(tag: String?) {
                    showToast("下载失败，请重试")
                    progressDialog?.downloadFile()
                    removeNotify()
                }
            },
        )
    }

    fun doVersionUpdate() {
        // Uses currentActivity, unlike showUpdateDialog, which also falls back to the first
        // tracked activity.
        val currentActivity = KtxActivityManger.currentActivity ?: run {
            SentryLogcatAdapter.e(TAG, "No current activity for version update")
            return
        }
        val appPackageName = EnvUtil.packageName(currentActivity)
        val deviceBrand = DeviceUtils.getDeviceBrand()
        // A market opens only if the brand is listed in versionMarketCodeList and matches one of
        // the five uppercase literals exactly; for example a listed "SAMSUNG" reaches else and
        // downloads, and an unlisted "XIAOMI" also downloads.
        if (versionMarketCodeMap.containsKey(deviceBrand)) {
            when (deviceBrand) {
                "XIAOMI" -> {
                    DeviceUtils.openXiaomiAppMarket(currentActivity, appPackageName)
                }

                "HUAWEI" -> {
                    DeviceUtils.openHuaweiAppMarket(currentActivity, appPackageName)
                }

                "OPPO" -> {
                    DeviceUtils.openOppoAppMarket(currentActivity, appPackageName)
                }

                "VIVO" -> {
                    DeviceUtils.openVivoAppMarket(currentActivity, appPackageName)
                }

                "HONOR" -> {
                    DeviceUtils.openHonorOrHuaweiMarket(currentActivity, appPackageName)
                }

                else -> {
                    this.downLoadApk()
                }
            }
        } else {
            this.downLoadApk()
        }
    }

    fun downLoadApk() {
        // From Android 13 (TIRAMISU) the media read permissions take the place of the legacy
        // storage permissions.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )
        }
        // The lambda, which ignores its argument, resets the dialog's progress and starts
        // download; it is handed to PermissionAction.run together with the request code and
        // permission list.
        PermissionAction.run(
            permissionCode,
            permissions,
            { _ ->
                this.showProgress(0)
                this.download()
            },
        )
    }

    // 获取文件名
    fun getFileName(url: String?): String? {
        // Splits on "/" and returns the last part, so "a/b/c.apk" gives "c.apk"; a null url gives
        // null.
        val split: Array<String?>? = url?.split("/")?.toTypedArray()
        return split?.get(split.size - 1)
    }

    // 初始化文件夹
    private fun initDownloadApkUpdateDir(): String? {
        // Creates the folder and any missing parents, then returns its absolute path either way.
        val file: File = File(downApkUpdatePath)
        file.mkdirs()
        return file.absolutePath
    }

    // 获取本地文件路径(存储内存)
    fun getLocalPath(): String? = Ktx.app.filesDir.path

    fun showToast(msg: String) {
        Toast.makeText(Ktx.app, msg, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Name of the preferences file from which showUpdateDialog reads hintDate and hintFile.
         */
        val CHECK_VERSION_SP_NAME = "CHECK_VERSION_SP_NAME"
        var MESSENGER_CODE = 1001
        /**
         * The extra keys set here are the ones onStartCommand reads back, so a key changed in one
         * place must be changed in the other.
         */
        fun getUpdateIntent(
            context: Context, url: String?, content: String?, versionMarketCodeList: ArrayList<String>,
            isMust: Boolean? = false,
            isMustHint: Boolean? = false,

        ): Intent {
            val intent = Intent(context, UpdateService::class.java)
            intent.putExtra("content", content)
            intent.putExtra("url", url)
            intent.putExtra("isMust", isMust)
            intent.putExtra("isMustHint", isMustHint)
            intent.putStringArrayListExtra("versionMarketCodeList", versionMarketCodeList)
            return intent
        }
    }
}
