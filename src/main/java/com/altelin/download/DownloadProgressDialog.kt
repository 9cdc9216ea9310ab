/*
 * Shows an app-update prompt as a fixed, non-cancelable dialog and moves it through four view
 * states: prompt (update, skip, close), downloading (bar and percent text), finished (install
 * button) and failed (retry text on the update button). The dialog downloads nothing itself. The
 * update button hands url to dialogBtnCallBack, and the caller then drives the views through
 * setProgress, downSuccess and downloadFile. Skipping stores today's date and url in shared
 * preferences. Installing uses the path given to downSuccess and falls back to opening url in a
 * viewer when installation fails.
 */
package com.altelin.download

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Messenger
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.pellelix.R
import com.brivonix.ext.screenWidth
import com.altelin.Ktx
import com.altelin.utils.DateUtil

/**
 * url feeds three paths: the download callback, the skip record and the browser fallback in
 * install.
 */
class DownloadProgressDialog @JvmOverloads constructor(
    context: Context,
    var url: String?,//下载路径
    var content: String?,//文本内容
    var isMust: Boolean? = false,//是否是强制更新
    themeResId: Int = R.style.CommonDialog
) : Dialog(context, themeResId) {

    /**
     * The dialog's only link to the downloader; while dialogBtnCallBack is null, the update button
     * does nothing.
     */
    interface DialogBtnCallBack {
        /**
         * 开启下载
         */
         fun downLoadApk(url:String?)
    }

    var dialogBtnCallBack: DialogBtnCallBack? = null

    var isBound: Boolean = false
    var messager: Messenger? = null

    var TAG = this.javaClass.simpleName
    /**
     * Stays empty until downSuccess stores the downloaded file's path, which install then passes
     * on.
     */
    var apkPath: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_download_progress)
        val params = window?.attributes
        // The dialog takes 80% of the screen width, truncated, so a 1080 px wide screen gives 864
        // px.
        params?.width = (context.screenWidth * 0.8).toInt()
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        params?.gravity = Gravity.CENTER
        window?.attributes = params
        setCanceledOnTouchOutside(false)
        // With back and outside taps both disabled, the dialog closes only through the close icon,
        // skip or a dismiss call, and the mandatory case hides the first two.
        setCancelable(false)

        findViewById<TextView>(R.id.tv_content).text = this.content
        findViewById<TextView>(R.id.tv_content).movementMethod =
            ScrollingMovementMethod.getInstance()
        // A null isMust is treated as false, as in setUpdateData.
        if (isMust == true) {
            findViewById<ImageView>(R.id.imgv_close).visibility = View.GONE
            findViewById<TextView>(R.id.tv_skip).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_skip).setOnClickListener {
            todaySkip()
        }

        findViewById<TextView>(R.id.tv_update).setOnClickListener {
            downloadApk()
        }

        findViewById<TextView>(R.id.tv_install).setOnClickListener {
            install()
        }

        findViewById<ImageView>(R.id.imgv_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Records the skip as the current yyyy-MM-dd date plus the url it applies to, then closes the
     * dialog.
     */
    private fun todaySkip() {
        // 记录今日跳过更新提示
        val sp: SharedPreferences = context
            .getSharedPreferences(UpdateService.CHECK_VERSION_SP_NAME, Activity.MODE_PRIVATE)
        val editor = sp.edit()
        val curDateTime: String = DateUtil.getCurDate("yyyy-MM-dd")
        editor.putString("hintDate", curDateTime)
        editor.putString("hintFile", url)
        // commit writes synchronously, so both keys are stored before dismiss runs.
        editor.commit()
        dismiss()
    }

    private fun install() {
        // If installApk returns false, a toast is shown and url is opened with ACTION_VIEW so
        // another app can fetch the package.
        if (!InstallUtils.installApk(Ktx.app,apkPath)){
            Toast.makeText(Ktx.app, "安装失败，尝试从浏览器下载", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            val uri =
                Uri.parse(url)
            intent.setData(uri)
            context.startActivity(intent)
        }
    }

    private fun downloadApk() {
        dialogBtnCallBack?.downLoadApk(url)
    }

    /**
     * Keeps the path for install and swaps every download view for the install button.
     */
    fun downSuccess(apkPath:String?) {
        this.apkPath = apkPath
        findViewById<TextView>(R.id.tv_update).visibility = View.GONE
        findViewById<TextView>(R.id.tv_skip).visibility = View.GONE
        findViewById<ProgressBar>(R.id.download_progress).visibility = View.GONE
        findViewById<TextView>(R.id.tv_progress).visibility = View.GONE
        findViewById<TextView>(R.id.tv_install).visibility = View.VISIBLE
    }
    /**
     * Puts the update button back with retry text, so a tap calls downloadApk again; skip stays
     * hidden because setProgress hid it.
     */
    fun downloadFile(){
        findViewById<TextView>(R.id.tv_update).text = "下载失败，点击重试"
        findViewById<TextView>(R.id.tv_update).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.download_progress).visibility = View.GONE
        findViewById<TextView>(R.id.tv_progress).visibility = View.GONE
    }
    fun setUpdateData(url: String?, content: String?, isMust: Boolean?) {
        this.url = url
        this.content = content
        this.isMust = isMust
        // Guards calls made before the layout is set. As in onCreate, the close icon and skip
        // are hidden here.
        if (findViewById<TextView>(R.id.tv_content) != null) {
            findViewById<TextView>(R.id.tv_content).text = content
            if (isMust == true) {
                findViewById<ImageView>(R.id.imgv_close).visibility = View.GONE
                findViewById<TextView>(R.id.tv_skip).visibility = View.GONE
            }
        }

    }

    /**
     * Any exception from showing or filling the dialog is swallowed, so a failed show leaves it
     * silently unshown.
     */
    override fun show() {
        try {
            super.show()
            // onCreate runs only on the first show, so this refreshes the text for content changed
            // later through setUpdateData.
            findViewById<TextView>(R.id.tv_content).text = this.content
        } catch (e: Exception) {

        }
    }

    /**
     * 刷新进度条
     */
    fun setProgress(progress: Int) {
        // The percent text updates on every call, even when the bar is unchanged or still hidden.
        findViewById<TextView>(R.id.tv_progress).text = "正在努力下载(${progress}%)..."
            if (findViewById<ProgressBar>(R.id.download_progress).visibility == View.VISIBLE) {
                // A repeated value returns early, so with the bar at 40, setProgress(40) only
                // rewrites the text, while setProgress(41) sets the bar and logs.
                if(progress == findViewById<ProgressBar>(R.id.download_progress).progress) {
                    return
                }
                findViewById<TextView>(R.id.tv_progress).text = "正在努力下载(${progress}%)..."
                findViewById<ProgressBar>(R.id.download_progress).progress = progress
                Log.i(TAG, "setProgress: $progress")
            } else {
                findViewById<TextView>(R.id.tv_update).visibility = View.GONE
                findViewById<TextView>(R.id.tv_skip).visibility = View.GONE
                findViewById<ProgressBar>(R.id.download_progress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_progress).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_install).visibility = View.GONE
            }
    }

    override fun dismiss() {
        super.dismiss()
    }
}
