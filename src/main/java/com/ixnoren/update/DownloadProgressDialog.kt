/*
 * Shows an update prompt that moves through three view states: offer (update, skip, close),
 * downloading (progress bar and percentage text), and finished (install button). The dialog does
 * not download anything itself. The update button passes the URL to dialogBtnCallBack, and the
 * owner then drives the views by calling setProgress, downSuccess or downloadFile. For a forced
 * update the close and skip controls are hidden, and because cancelling is disabled, the dialog
 * has no way to be dismissed from its own UI.
 */
package com.ixnoren.update

import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import com.ixnoren.R
import com.altelin.Ktx
import com.altelin.download.InstallUtils
import com.altelin.utils.DateUtil
import com.lorrera.getScreenHeight
import com.lorrera.getScreenWidth

/**
 * isMust and themeResId have defaults, so the annotation also generates Java constructors without
 * one or both of them.
 */
class DownloadProgressDialog @JvmOverloads constructor(context:Context, var url:String?, var content:String?, var isMust: Boolean? = false, themeResId:Int = R.style.CommonDialog):Dialog(context,themeResId ) {
    var dialogBtnCallBack: DialogBtnCallBack? = null
    var messager: Messenger? = null
    var isBound: Boolean = false
    var TAG: String? = javaClass.simpleName
    //下载完成后的apk 路径
    var apkPath: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_download_progress)
        val window = getWindow()
        var lp: WindowManager.LayoutParams? = window?.getAttributes()
        if (lp != null) {
            // Width is a share of the screen width: 80% in portrait, 60% otherwise. For example, a
            // 1080 px wide portrait screen gives 864 px.
            lp.width = when (context.resources.configuration.orientation) {
                android.content.res.Configuration.ORIENTATION_PORTRAIT -> (getScreenWidth(context) * 0.8).toInt()
                else -> (getScreenWidth(context) * 0.6).toInt()
            }
        }
        lp?.gravity = Gravity.CENTER
        getWindow()?.setAttributes(lp)
        // Back presses and touches outside are ignored, so the dialog closes only through the
        // close button, skip, or a dismiss() call from code.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Caps the content height at 30% of the screen height; longer release notes scroll inside
        // it through the movement method set below.
        findViewById<TextView>(R.id.tv_content).maxHeight=(getScreenHeight(context)*0.3).toInt();

        findViewById<TextView>(R.id.tv_content).setText(content)
        findViewById<TextView>(R.id.tv_content).movementMethod=ScrollingMovementMethod.getInstance()
        if(isMust == true){
            findViewById<ImageView>( R.id.imgv_close).setVisibility(View.GONE)
            findViewById<TextView>(R.id.tv_skip).setVisibility(View.GONE)
        }
        findViewById<TextView>(R.id.tv_update).setOnClickListener{ downloadApk() }
        findViewById<TextView>(R.id.tv_install).setOnClickListener{ install() }
        findViewById<ImageView>( R.id.imgv_close).setOnClickListener { this.dismiss() }
        findViewById<TextView>(R.id.tv_skip).setOnClickListener { todaySkip() }
    }

    /**
     * Records today's date and the offered URL under the keys hintDate and hintFile in the
     * UpdateService preferences file. commit() writes synchronously, so the values are saved
     * before the dialog closes.
     */
    private fun todaySkip(){
        val editor = context.getSharedPreferences(UpdateService.CHECK_VERSION_SP_NAME, Context.MODE_PRIVATE).edit()
        editor.putString("hintDate", DateUtil.getCurDate("yyyy-MM-dd"))
        editor.putString("hintFile", url)
        editor.commit()
        dismiss()
    }

    /**
     * 安装
     */
    private fun install() {
        //直接安装
        if (!InstallUtils.installApk(Ktx.app, apkPath)) {
            // If installing from apkPath fails, opens the original download URL with an
            // ACTION_VIEW intent as a fallback.
            Toast.makeText(Ktx.app, "安装失败，尝试从浏览器下载", Toast.LENGTH_SHORT).show()
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val content_url = Uri.parse(url)
            intent.data = content_url
            context.startActivity(intent)
        }
    }

    private fun downloadApk() {
        dialogBtnCallBack?.downLoadApk(url)
    }

    /**
     * Switches to the finished state. The path is kept for install(), and skip is hidden so only
     * install stays available.
     */
    fun downSuccess(apkPath: String?) {
        this.apkPath = apkPath
        findViewById<TextView>(R.id.tv_update).setVisibility(View.GONE)
        findViewById<ProgressBar>( R.id.download_progress).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_progress).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_install).setVisibility(View.VISIBLE)
        findViewById<TextView>(R.id.tv_skip).setVisibility(View.GONE)
    }

    /**
     * Shows the failure state: the update button comes back with retry text, so tapping it calls
     * the callback with the same URL again.
     */
    fun downloadFile(){
        findViewById<TextView>(R.id.tv_update).setText("下载失败，点击重试")
        findViewById<TextView>(R.id.tv_update).setVisibility(View.VISIBLE)
        findViewById<ProgressBar>( R.id.download_progress).setVisibility(View.GONE)
        findViewById<TextView>(R.id.tv_progress).setVisibility(View.GONE)
    }

    /**
     * Only hides close and skip when the new isMust is true; it never shows them again. New
     * content appears only on the next show().
     */
    fun setUpdateData(url: String?, content: String?, isMust: Boolean?) {
        this.url = url
        this.content = content
        this.isMust = isMust
        if (isMust == true) {
            findViewById<ImageView>( R.id.imgv_close)?.setVisibility(View.GONE)
            findViewById<TextView>(R.id.tv_skip)?.setVisibility(View.GONE)
        }
    }

    /**
     * Refreshes the content text each time so data from setUpdateData is displayed. Any exception
     * here is swallowed.
     */
    override fun show() {
        try {
            super.show()
            findViewById<TextView>(R.id.tv_content).setText(content)

        } catch (e: Exception) {
        }

    }

    /**
     * The first call while the bar is hidden only switches the views and does not set the bar, so
     * that value reaches the text only. Later calls skip a value equal to the bar's current one:
     * at 40, another 40 returns, while 41 sets it.
     */
    fun setProgress(progress: Int) {
        findViewById<TextView>(R.id.tv_progress).setText("正在努力下载(" + progress + "%)...")
        val progressBar = findViewById<ProgressBar>( R.id.download_progress)
        if (progressBar.getVisibility() == View.VISIBLE) {
            if (progress == progressBar.getProgress()) {
                return
            } else {
                findViewById<TextView>(R.id.tv_progress).setText("正在努力下载(" + progress + "%)...")
                progressBar.setProgress(progress)
                Log.i(TAG, "setProgress: "+progress)
            }
        } else {
            findViewById<TextView>(R.id.tv_update).setVisibility(View.GONE)
            findViewById<ProgressBar>( R.id.download_progress).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_progress).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_install).setVisibility(View.GONE)
            findViewById<TextView>(R.id.tv_skip).setVisibility(View.GONE)
        }
    }

    public override fun dismiss() {
        super.dismiss()
    }


    interface DialogBtnCallBack {
        fun downLoadApk(url:String?)
    }
}
