/*
 * Runs as a started service that offers an update over the app's first tracked activity and, once
 * confirmed, downloads the file and hands it to the installer. Control flows from onStartCommand,
 * which reads the intent extras, to showUpdateDialog, then through the dialog callback to
 * checkPermissions and download. The download listener drives both the dialog and a status-bar
 * notification, and on success calls startInstall. The url, content, flags, dialog and
 * notification builder live in fields shared across these steps, so initNotification must run
 * before any progress or install update touches the builder.
 */
package com.altelin.download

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

import com.altelin.Ktx
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.utils.DateUtil
import com.altelin.utils.PermissionManger
import com.dalrerix.task.R

import java.io.File
import java.io.IOException

import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

class UpdateService : Service() {
    var url: String? = null;
    var TAG = javaClass.simpleName
    /**
     * Computed once when the service object is built, from getLocalPath plus a fixed subfolder.
     */
    val downPath: String = getLocalPath()+ "/xmgj"
    val downLoadUtils: DownloadUtil by lazy {
        DownloadUtil()
    }
    /**
     * Nullable, but onStartCommand fills this with getBooleanExtra whenever the intent is
     * non-null. A null intent also leaves url null, which stops the service before
     * showUpdateDialog unwraps these flags with !!.
     */
    var isMust: Boolean? = false
    var isMustHint: Boolean? = false

    private var isDestory: Boolean = false
    var progressDialog: DownloadProgressDialog? = null

    var permissionCode = 111111

    var content: String? = ""


    /**
     * One id is shared by the progress, completion and cancel calls, so each update replaces the
     * same notification entry.
     */
    private val NOTIFY_ID = 0x1D5

    private var mNotification: Notification? = null
    private var mNotificationManager: NotificationManager? = null
    private var mNoticeBuilder: NotificationCompat.Builder? = null
    private  var lastProgress =0
    companion object {
        var MESSENGER_CODE = 0x03E9
        val CHECK_VERSION_SP_NAME = "CHECK_VERSION_SP_NAME"
        /**
         * The extra keys must match the ones read in onStartCommand. Defaulted flags are stored as
         * false.
         */
        fun getUpdateIntent(
            context: Context,
            url: String?,
            content: String?,
            isMust: Boolean? = false,
            isMustHint: Boolean? = false
        ): Intent {
            var it: Intent = Intent(context, UpdateService::class.java)
            it.putExtra("content", content)
            it.putExtra("url", url)
            it.putExtra("isMust", isMust)
            it.putExtra("isMustHint", isMustHint)

            return it
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        url = intent?.getStringExtra("url")
        content = intent?.getStringExtra("content")
        Log.d(TAG, "content:" + content)
        isMust = intent?.getBooleanExtra("isMust", false)
        isMustHint = intent?.getBooleanExtra("isMustHint", false)
        // Without a URL there is nothing to fetch, and without a live activity there is nowhere to
        // attach the dialog, so the service stops itself.
        if(url.isNullOrEmpty() || !KtxActivityManger.isHaveActivity()){
            stopSelf()
        }else{
            showUpdateDialog()
        }
        return super.onStartCommand(intent, flags, startId)
    }


    private fun showUpdateDialog() {

        if(isDestory){
            return
        }
        var preferences = getSharedPreferences(CHECK_VERSION_SP_NAME, Context.MODE_PRIVATE)
        var lastDate=  preferences.getString("hintDate","")
        var currentDate = DateUtil.getCurDate("yyyy-MM-dd")
        var lastFile = preferences.getString("hintFile","")
        // The once-per-day suppression applies only when neither flag is set. For example, if the
        // stored hintDate equals today's yyyy-MM-dd string and hintFile equals this url, the
        // method returns and no dialog is shown. Either flag being true forces the dialog.
        if(!isMust!! && !isMustHint!!){
            if(lastDate==currentDate && lastFile == url){
                return
            }
        }

        // Any earlier dialog is dismissed first, so repeated start commands do not stack dialogs.
        progressDialog?.dismiss();
        // The !! relies on onStartCommand having already checked that an activity exists.
        progressDialog  = DownloadProgressDialog(KtxActivityManger.getFirstActivity()!!,url, content,isMust)
        progressDialog!!.setDialogBtnCallBack(object : DownloadProgressDialog.DialogBtnCallBack{
            override fun downLoadApk(url: String?) {
                downLoadApk()
            }
        })

        progressDialog?.show()

    }


    fun downLoadApk() {
        checkPermissions()

    }

    fun checkPermissions(){
        val activity = KtxActivityManger.getFirstActivity()
        if( activity!=null){
            Log.i(TAG, "请求权限")
            // If both storage permissions are already held, the download starts at once. Otherwise
            // the same two steps run later from the granted callback.
            if (EasyPermissions.hasPermissions(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)){
                showProgress(0)
                download()
            }else{
                var request= PermissionRequest.Builder(activity,permissionCode,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        .build()
                // The listener is registered under permissionCode before the request is made, so
                // the result has a handler to reach. A denial only shows a toast and leaves the
                // dialog open.
                PermissionManger.addPermissionListener(permissionCode,object: PermissionManger.PermissionListener{
                    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                        showProgress(0)
                        download()
                    }

                    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
                        showToast("获取权限失败")
                    }
                })
                EasyPermissions.requestPermissions(request)
            }
        }

    }


    fun download() {
        if (url.isNullOrEmpty()) {
            showToast("下载地址异常,无法正常下载");
            return
        }

        // A local copy lets the null check smart-cast, because the mutable url field cannot be
        // smart-cast.
        var downloadUrl = url;

        if (downloadUrl != null) {

            // The manager and builder must exist before the listener calls setNotifyProgress or
            // startInstall, since both unwrap them with !!.
            initNotification()
            showProgress(0)

            downLoadUtils.download(downloadUrl, downPath, getFileName(downloadUrl),"apk",
                object : DownloadUtil.OnDownloadListener {
                    override fun onDownloadSuccess(tag:String,path: String) {
                        progressDialog?.downSuccess(path)
                        startInstall(path)


                    }

                    override fun onDownloading(tag:String,progress: Int) {
                        progressDialog?.setProgress(progress)
                        setNotifyProgress(progress)

                    }

                    // The dialog is returned to its pre-download state and the progress
                    // notification is cancelled, so the user can retry.
                    override fun onDownloadFailed(tag:String) {
                        showToast("下载失败，请重试")
                        progressDialog?.downloadFile()
                        removeNotify()
                    }
                })
        }
    }

    override fun onBind(intent: Intent?): IBinder?  = null

    private fun setNotifyProgress(progress:Int){
           // Progress is determinate on a 0–100 scale. A callback with 42 fills the bar to 42 and
           // sets the text to end in 42%.
           mNoticeBuilder!!.setProgress(100,progress,false)
        mNoticeBuilder!!.setContentText("下载进度:$progress%")
        mNotification = mNoticeBuilder!!.build()
        mNotificationManager!!.notify(NOTIFY_ID, mNotification)
    }

    private fun startInstall(path:String){
        // Tapping the notification launches the install intent. FLAG_IMMUTABLE is required from
        // API 23 on, and no flags are used below that.
        val pendingIntent = PendingIntent.getActivity(
            Ktx.app,
            0,
            InstallUtils.getInstallIntent(Ktx.app,path),//这里需要自己写一个获取intent的方法
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)

        // The same notification is turned into a finished state with a full bar. The install is
        // also started directly just after, so tapping is a second way in.
        mNoticeBuilder!!
            .setContentTitle("下载完成")
            .setContentText("点击安装")
            .setProgress(100, 100, false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)


        mNotification = mNoticeBuilder?.build()
        mNotificationManager!!.notify(NOTIFY_ID, mNotification)
        InstallUtils.installApk(Ktx.app,path)

    }

    /**
     * 初始化通知NotificationManager和NotificationCompat.Builder
     */
    private fun initNotification() {

        mNotificationManager = Ktx.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channelId =""
        // Channels exist only from API 26. Below that the empty channelId is passed to the
        // builder, and the channel is ignored.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //只在Android O之上需要渠道
            channelId = Ktx.app.resources.getString(R.string.app_name)
            val notificationChannel = NotificationChannel(channelId, Ktx.app.resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.setShowBadge(true)

            mNotificationManager?.createNotificationChannel(notificationChannel)
        }

        mNoticeBuilder = NotificationCompat.Builder(Ktx.app, channelId)

        mNoticeBuilder!!
            .setContentTitle("正在更新...")
            .setSmallIcon(com.pellelix.R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(Ktx.app.resources, com.pellelix.R.mipmap.ic_launcher))
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setPriority(NotificationCompat.PRIORITY_MAX)//设置该通知优先级
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentText("下载进度:0%")
            .setProgress(100,0,false)

        mNotification = mNoticeBuilder!!.build()
        mNotificationManager?.notify(NOTIFY_ID, mNotification)
    }


    /**
     * 通知栏移除
     */
    private fun removeNotify() {
        mNotificationManager?.cancel(NOTIFY_ID)
    }
    /**
     * 获取本地下载路径
     */
    fun getLocalPath(): String {
        // From API 24 the app-private files directory is used. Below that the external storage
        // root is used, and if mkdirs returns false a file creation is tried, with any IOException
        // only printed. The path is returned either way.
        if(Build.VERSION.SDK_INT>=24){
            return Ktx.app.filesDir.path
        }else{
            var path = Environment.getExternalStorageDirectory().path
            val file = File(path)
            file.let { if (!it.mkdirs()) {
                try {
                    file.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            } }

            return path
        }



    }

    private fun showProgress(progress: Int) {
        progressDialog?.setProgress(progress)
    }

    private fun dissmissDialog() {
        progressDialog?.dismiss()
    }

    fun getFileName(url: String?): String? {
        var str = url?.split("/")?.toTypedArray();
        return str?.get(str!!.size - 1);
    }

    fun showToast(msg: String) {
        Toast.makeText(Ktx.app, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dismissing here keeps the dialog from outliving the service.
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy: ")
        dissmissDialog()
        super.onDestroy()

    }

}
