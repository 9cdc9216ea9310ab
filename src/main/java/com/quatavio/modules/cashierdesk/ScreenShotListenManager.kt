/*
 * Detects screenshots by watching the internal and external image MediaStore tables and passing
 * matching new image paths to an OnScreenShotListener. Observer callbacks arrive on the
 * main-thread handler; each one queries the newest row on a background thread, and posts the row's
 * path, time and size back to the main thread to be checked. A row counts as a screenshot when it
 * was taken after listening started and within ten seconds, fits the screen in either orientation,
 * and has a path containing a screenshot keyword. A short history list stops a path from being
 * reported twice. Construction, startListen and stopListen must run on the main thread.
 */
package com.quatavio.modules.cashierdesk

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.view.WindowManager

import io.sentry.android.core.SentryLogcatAdapter

import java.util.ArrayList
import java.util.Locale

/**
 * 截屏监听
 */
class ScreenShotListenManager private constructor(context: Context?) {
    private val mContext: Context
    private var mInternalObserver: MediaContentObserver? = null

    /**
     * 内容监听
     */
    private inner class MediaContentObserver(private val mContentUri: Uri, handler: Handler?) :
        ContentObserver(handler) {
        	/**
        	 * Runs on the main thread because the observers are built with mUiHandler; the work of
        	 * reading the row is handed to a new thread.
        	 */
        	public override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            handleMediaContentChange(mContentUri)
        }
    }

    /**
     * 异步线程监听内容变化
     */
    private fun handleMediaContentChange(contentUri: Uri) {
        // A new thread starts for each change notification, so several queries can run at once
        // when the media store reports a burst of changes.
        val thread = Thread {
            var cursor: Cursor? = null
            try {
                // 数据改变时查询数据库中最后加入的一条数据
                cursor = mContext.contentResolver.query(
                    contentUri,
                    MEDIA_PROJECTIONS_API_16,
                    null,
                    null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc"
                )


                if (cursor == null) {
                    SentryLogcatAdapter.e(
                        TAG, "Deviant logic."
                    )
                    return@Thread
                }
                // An empty table leaves nothing to check, so the thread ends without posting
                // anything.
                if (!cursor.moveToFirst()) {
                    return@Thread
                }

                // 媒体数据库的字段: 数据，拍摄时间，宽，高
                var data = ""
                var dateTaken: Long = 0
                var width = 0
                var height = 0

                val dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val dateTakenIndex =
                    cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
                // The path and the taken time are required. Width and height are optional, because
                // a fallback can read them from the file.
                if (dataIndex < 0 || dateTakenIndex < 0) {
                    SentryLogcatAdapter.w(
                        TAG, "MediaStore columns missing"
                    )
                    return@Thread
                }
                val widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH)
                val heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT)
                data = cursor.getString(dataIndex)
                dateTaken = cursor.getLong(dateTakenIndex)
                if (widthIndex >= 0 && heightIndex >= 0) {
                    width = cursor.getInt(widthIndex)
                    height = cursor.getInt(heightIndex)
                } else {
                    // 没有宽高列时，宽高要手动获取
                    val size = getImageSize(data)
                    width = size.x
                    height = size.y
                }

                // These copies are posted to the main thread, so that handleMediaRowData, the path
                // history and the listener all run there.
                val finalData = data
                val finalDate = dateTaken
                val finalWidth = width
                val finalHeight = height
                mUiHandler.post { handleMediaRowData(finalData, finalDate, finalWidth, finalHeight) }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (cursor != null && !cursor.isClosed) {
                    cursor.close()
                }
            }
        }
        thread.start()
    }

    private var mExternalObserver: MediaContentObserver? = null
    private var mStartListenTime: Long = 0

    /**
     * 处理获取到的第一行数据
     */
    private fun handleMediaRowData(data: String, dateTaken: Long, width: Int, height: Int) {
        if (checkScreenShot(data, dateTaken, width, height)) {
            val listener = mListener
            // A path already in the history list is not reported again, so repeated change
            // notifications for the same image call onShot at most once while that path stays in
            // the list.
            if (listener != null && !checkCallback(data)) {
                listener.onShot(data)
            }
        } else {
            // 如果在观察区间媒体数据库有数据变化，却又不符合截屏规则，则输出到 log 待分析
            SentryLogcatAdapter.w(
                TAG, "Media content changed, but not screenshot: path = " + data
                        + "; size = " + width + " * " + height
                        + "; date = " + dateTaken
            )
        }
    }

    private fun getImageSize(imagePath: String): Point {
        val options = BitmapFactory.Options()
        // Only the bounds are decoded, so the pixel data is not loaded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        return Point(options.outWidth, options.outHeight)
    }

    /**
     * 已回调过的路径
     */
    private val sHasCallbackPaths: MutableList<String> = ArrayList()

    private fun checkCallback(imagePath: String): Boolean {

        if (sHasCallbackPaths.contains(imagePath)) {
            return true
        }


        // 大概缓存15~20张图片路径
        if (sHasCallbackPaths.size >= 20) {
            // When 20 paths are stored, the five oldest are dropped before the new one is added,
            // so the list goes from 20 entries to 15 and then to 16.
            var i = 0
            while (i < 5) {
                sHasCallbackPaths.removeAt(0)
                i++
            }
        }
        sHasCallbackPaths.add(imagePath)
        return false
    }

    /**
     * 判断指定的数据行是否符合截屏条件
     *
     * @param data      数据
     * @param dateTaken 时间
     * @return 是否是截屏
     */
    private fun checkScreenShot(data: String, dateTaken: Long, width: Int, height: Int): Boolean {
        /*
         * 判断依据一: 时间判断
         */
        // 如果加入数据库的时间在开始监听之前, 或者与当前时间相差大于10秒, 则认为当前没有截屏
        if (dateTaken < mStartListenTime || System.currentTimeMillis() - dateTaken > 10 * 1000) {
            // DATE_TAKEN is compared in milliseconds with currentTimeMillis. If listening started
            // at T, a row taken at T+3000 and checked at T+14000 is 11000 ms old and is rejected.
            return false
        }

        /*
         * 判断依据二: 尺寸判断
         */

        val screenRealSize = sScreenRealSize
        // If the screen size could not be read, this size rule is skipped. With a 1080 x 2400
        // screen, a 2400 x 1080 image fails the first test but passes the swapped one, while a
        // 1200 x 2400 image fails both and is rejected.
        if (screenRealSize != null) {
            // 如果图片尺寸超出屏幕, 则认为当前没有截屏
            if (!(width <= screenRealSize.x && height <= screenRealSize.y)) {
                // 高宽颠倒后再判断一次
                if (height > screenRealSize.x || width > screenRealSize.y) {
                    return false
                }
            }
        }

        /*
         * 判断依据三: 路径判断
         */

        if (TextUtils.isEmpty(data)) {
            return false
        }

        // Lower-cased with the root locale, so the keyword match ignores case without depending on
        // the device language.
        val paths = data.lowercase(Locale.ROOT)

        // 判断图片路径是否含有指定的关键字之一, 如果有, 则认为当前截屏了
        for (keyWork in KEYWORDS) {
            if (paths.contains(keyWork)) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val TAG = "ScreenShotListenManager"
        private val MEDIA_PROJECTIONS = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
        )
        private val MEDIA_PROJECTIONS_API_16 = arrayOf(
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
        )

        /**
         * 截屏依据中的路径判断关键字
         */
        private val KEYWORDS = arrayOf(
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
        )

        /**
         * Shared by all instances and filled by the first constructor that reads it successfully.
         * If the read fails, it stays null and the next construction tries again.
         */
        private var sScreenRealSize: Point? = null

        private fun assertInMainThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Used only to build the error message; the fourth stack frame is included when
                // the trace has at least four entries.
                val elements = Thread.currentThread().stackTrace
                var methodMsg: String? = null
                if (elements != null && elements.size >= 4) {
                    methodMsg = elements[3].toString()
                }
                throw IllegalStateException("Call the method must be in main thread: $methodMsg")
            }
        }

        /**
         * The only way to construct the manager; it enforces the main-thread rule before the
         * constructor runs.
         */
        fun newInstance(context: Context?): ScreenShotListenManager {
            assertInMainThread()
            return ScreenShotListenManager(context)
        }
    }

    init {
        if (context == null) {
            throw IllegalArgumentException("The context must not be null.")
        }
        mContext = context


        if (sScreenRealSize == null) {
            sScreenRealSize = getRealScreenSize()
            if (sScreenRealSize == null) {
                SentryLogcatAdapter.w(
                    TAG, "Get screen real size failed."
                )
            }
        }
    }

    /**
     * 获取屏幕分辨率
     */
    private fun getRealScreenSize(): Point? {
        var screenSize: Point? = null
        try {
            screenSize = Point()
            val windowManager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = windowManager.defaultDisplay
            // getRealSize reports the full display size, including system decoration areas. Any
            // exception makes the method return null.
            defaultDisplay.getRealSize(screenSize)
        } catch (e: Exception) {
            e.printStackTrace()
            screenSize = null
        }
        return screenSize
    }

    private val mUiHandler: Handler = Handler(Looper.getMainLooper())

    private var mListener: OnScreenShotListener? = null

    /**
     * 启动监听
     */
    fun startListen() {
        // Clears the history and unregisters any earlier observers first. Because stopListen
        // resets the start time to zero, the new start time must be set after that call.
        assertInMainThread()
        sHasCallbackPaths.clear()
        stopListen()

        // 记录开始监听的时间戳
        mStartListenTime = System.currentTimeMillis()

        // 创建内容观察者
        mInternalObserver = MediaContentObserver(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            mUiHandler
        )
        mExternalObserver = MediaContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            mUiHandler
        )

        if (mInternalObserver == null) return
        // 注册内容观察者
        mContext.contentResolver.registerContentObserver(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            true,
            mInternalObserver!!
        )
        // Both tables are registered with notifyForDescendants set, so changes under their
        // individual row URIs also reach the observers.
        mContext.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            mExternalObserver!!
        )
    }

    /**
     * 停止监听
     */
    fun stopListen() {
        assertInMainThread()

        // 注销内容观察者
        if (mInternalObserver != null) {
            try {
                // A failure to unregister is only printed, so the observer field is still cleared
                // and the other observer is still handled.
                mContext.contentResolver.unregisterContentObserver(mInternalObserver!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mInternalObserver = null
        }

        if (mExternalObserver != null) {
            try {
                mContext.contentResolver.unregisterContentObserver(
                    mExternalObserver!!
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mExternalObserver = null
        }

        // 清空数据
        mStartListenTime = 0
        sHasCallbackPaths.clear()
    }

    fun setListener(listener: OnScreenShotListener?) {
        // Replacing or clearing the listener takes effect from the next row checked on the main
        // thread. It does not start or stop observation.
        mListener = listener
    }

    /**
     * 截屏监听器
     */

    interface OnScreenShotListener {
        fun onShot(imagePath: String)
    }


}
