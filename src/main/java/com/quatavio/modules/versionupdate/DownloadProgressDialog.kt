/*
 * A modal update dialog that shows release notes, reports download progress to the user and
 * installs the downloaded APK. The host sets dialogBtnCallBack to receive download and cancel
 * requests, then drives the view through setProgress, downloadFile and downSuccess. The view
 * binding only exists after onCreate, so these calls and setUpdateData's skip hiding have no
 * visible effect before the dialog is first shown. The skip button records the current date and
 * url in the shared preferences named by UpdateService.CHECK_VERSION_SP_NAME.
 */
package com.quatavio.modules.versionupdate

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Messenger
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.quatavio.AppResourceIds
import com.quatavio.base.Ktx
import com.quatavio.base.download.InstallUtils
import com.quatavio.base.ext.getScreenHeight
import com.quatavio.base.ext.getScreenWidth
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.utils.DateUtil
import com.quatavio.databinding.DialogDownloadProgressBinding
import io.sentry.android.core.SentryLogcatAdapter

class DownloadProgressDialog : Dialog {
    var url: String?
    var content: String?
    var isMust: Boolean?
    var messager: Messenger? = null
    var isBound: Boolean = false
    var TAG: String? = DownloadProgressDialog::class.java.getSimpleName()
    /**
     * Filled in by downSuccess and passed to InstallUtils.installApk when the install button is
     * tapped.
     */
    var apkPath: String? = ""
    var dialogBtnCallBack: DialogBtnCallBack? = null
    /**
     * Stays null until onCreate inflates it, which is why every view access uses safe calls.
     */
    var dialogDownloadProgressBinding: DialogDownloadProgressBinding? = null

    @JvmOverloads
    constructor(
        context: Context,
        url: String?,
        content: String?,
        isMust: Boolean? = false,
        themeResId: Int = AppResourceIds.style.CommonDialog
    ) : super(context, themeResId) {
        this.url = url
        this.content = content
        this.isMust = isMust
    }

    /**
     * Only hides skip for a forced update and never shows it again; the new content reaches the
     * screen on the next show call.
     */
    fun setUpdateData(url: String?, content: String?, isMust: Boolean?) {
        this.url = url
        this.content = content
        this.isMust = isMust
        if (isMust == true) dialogDownloadProgressBinding?.tvSkip?.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogDownloadProgressBinding = DialogDownloadProgressBinding.inflate(layoutInflater)
        setContentView(dialogDownloadProgressBinding!!.root)
        // The dialog takes 80% of the screen width in portrait and 60% in landscape, so a 1080 px
        // wide portrait screen gives 864 px.
        window?.attributes.apply {
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this?.width = (context.getScreenWidth().toDouble() * 0.8).toInt()
            } else {
                this?.width = (context.getScreenWidth().toDouble() * 0.6).toInt()
            }
            this?.gravity = Gravity.CENTER
            window?.attributes = this
        }
        // Back and outside touches are disabled, so the dialog only closes through the close, skip
        // or forced-exit paths below.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Long notes are capped at 30% of the screen height and scroll inside the text view.
        dialogDownloadProgressBinding?.tvContent?.maxHeight =
            (getContext().getScreenHeight() * 0.3).toInt()
        dialogDownloadProgressBinding?.tvContent?.text = content
        dialogDownloadProgressBinding?.tvContent?.movementMethod = ScrollingMovementMethod.getInstance()
        // A null isMust counts as false here and in the close handler. A forced update differs
        // only by hiding the skip button; close stays visible in both branches.
        if (isMust == true) {
            //强更
            dialogDownloadProgressBinding?.imgvClose?.visibility = View.VISIBLE
            dialogDownloadProgressBinding?.tvSkip?.visibility = View.GONE
        } else {
            dialogDownloadProgressBinding?.imgvClose?.visibility = View.VISIBLE
            dialogDownloadProgressBinding?.tvSkip?.visibility = View.VISIBLE
        }


        //下载
        dialogDownloadProgressBinding?.apply {
            tvUpdate?.setOnClickListener {
                downloadApk()
            }
            tvInstall?.setOnClickListener {
                install()
            }
            imgvClose?.setOnClickListener {
                // For a forced update, close finishes every tracked activity instead of
                // dismissing, so the user leaves the app rather than returning to it.
                if (this@DownloadProgressDialog.isMust == true) {
                    KtxActivityManger.finishAllActivity()
                } else {
                    dismiss()
                    cancelDownloadApk()
                }
            }
            tvSkip?.setOnClickListener {
                todaySkip()
            }
        }
    }

    override fun show() {
        try {
            // Any exception from showing is caught and logged to Sentry. Content is reapplied so
            // values from setUpdateData appear.
            super.show()
            dialogDownloadProgressBinding?.tvContent?.text = content
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to show dialog: ${e.message}")
        }
    }

    private fun cancelDownloadApk() {
        dialogBtnCallBack?.cancelDownLoadApk()
    }

    override fun dismiss() {
        super.dismiss()
    }

    private fun downloadApk() {
        dialogBtnCallBack?.downLoadApk(url)
    }

    private fun install() {
        // If installing the saved file fails, a toast is shown and url is opened with a VIEW
        // intent so another app can fetch it.
        val ok = InstallUtils.installApk(Ktx.app, apkPath)
        if (!ok) {
            Toast.makeText(Ktx.app, "安装失败，尝试从浏览器下载", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val uri = Uri.parse(url)
            intent.data = uri
            context.startActivity(intent)
        }
    }

    /**
     * Stores today's date as yyyy-MM-dd under hintDate and the url under hintFile, then dismisses
     * without calling the cancel callback.
     */
    private fun todaySkip() {
        val sp: SharedPreferences = context.getSharedPreferences(
            UpdateService.CHECK_VERSION_SP_NAME, Context.MODE_PRIVATE
        )
        val editor: SharedPreferences.Editor = sp.edit()
        editor.putString("hintDate", DateUtil.getCurDate("yyyy-MM-dd"))
        editor.putString("hintFile", url)
        editor.apply()
        dismiss()
    }

    /**
     * The first call while the bar is hidden only sets the text and switches to progress mode.
     * Later calls move the bar and return early when the value has not changed.
     */
    fun setProgress(progress: Int) {
        dialogDownloadProgressBinding?.apply {
            tvProgress?.text = "正在努力下载(" + progress + "%)..."
            if (downloadProgress?.visibility == View.VISIBLE) {
                if (progress == downloadProgress?.progress) {
                    return
                }
                tvProgress?.text = "正在努力下载(" + progress + "%)..."
                downloadProgress?.progress = progress
                Log.i(TAG, "setProgress: " + progress)
            } else {
                tvUpdate?.visibility = View.GONE
                downloadProgress?.visibility = View.VISIBLE
                tvProgress?.visibility = View.VISIBLE
                tvInstall?.visibility = View.GONE
                tvSkip?.visibility = View.GONE
            }
        }
    }

    /**
     * Brings back the update button with a retry label and hides the progress views, so tapping it
     * calls downLoadApk again.
     */
    fun downloadFile() {
        dialogDownloadProgressBinding?.apply {
            tvUpdate?.text = "下载失败，点击重试"
            tvUpdate?.visibility = View.VISIBLE
            downloadProgress?.visibility = View.GONE
            tvProgress?.visibility = View.GONE
        }
    }

    /**
     * Keeps the path for install and leaves the install button as the only action.
     */
    fun downSuccess(apkPath: String?) {
        this.apkPath = apkPath
        dialogDownloadProgressBinding?.apply {
            tvUpdate?.visibility = View.GONE
            downloadProgress?.visibility = View.GONE
            tvProgress?.visibility = View.GONE
            tvInstall?.visibility = View.VISIBLE
            tvSkip?.visibility = View.GONE
        }
    }

    /**
     * Implemented by the host. downLoadApk receives the dialog's url, and cancelDownLoadApk is
     * called only when a non-forced dialog is closed.
     */
    interface DialogBtnCallBack {
        fun downLoadApk(url: String?)
        fun cancelDownLoadApk()
    }
}
