/*
 * Plays short raw-resource clips that voice keypad input, one clip at a time. keyboardPlay and
 * mediaPlay both take playLock, a coroutine Mutex, and then call play. play suspends until its
 * MediaPlayer reports completion or an error, so the clips of one message run back to back and
 * later callers wait their turn. If a waiting caller is cancelled, its player is released. Any
 * playback failure is logged and treated as finished, so the lock is freed and the queue moves on.
 */
package com.quatavio.utils

import android.media.MediaPlayer
import android.net.Uri

import com.quatavio.AppResourceIds
import com.quatavio.base.Ktx

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume

/**
 * 收银键盘语音播报：res/raw 下的提示音，一次只播一段，按调用顺序排队。
 */
object MediaPlayUtil {
    private const val TAG = "MediaPlayUtil"

    /** One clip at a time: a message is played to its end before the next call starts. */
    private val playLock = Mutex()

    // 字符对应的提示音：数字、小数点、加、减；其他字符不播报
    private fun clipOf(c: Char): Int? = when (c) {
        '0' -> AppResourceIds.raw.num0
        '1' -> AppResourceIds.raw.num1
        '2' -> AppResourceIds.raw.num2
        '3' -> AppResourceIds.raw.num3
        '4' -> AppResourceIds.raw.num4
        '5' -> AppResourceIds.raw.num5
        '6' -> AppResourceIds.raw.num6
        '7' -> AppResourceIds.raw.num7
        '8' -> AppResourceIds.raw.num8
        '9' -> AppResourceIds.raw.num9
        '.' -> AppResourceIds.raw.point
        '+' -> AppResourceIds.raw.plus
        '-' -> AppResourceIds.raw.minus
        else -> null
    }

    /**
     * 逐字符播报键盘输入，例如 "12.5" 播 1、2、点、5。
     */
    suspend fun keyboardPlay(msg: String?) {
        // Null or empty input returns before taking the lock, so it never waits behind another
        // message.
        if (msg.isNullOrEmpty()) return
        // The lock is held for the whole string, so two messages never interleave. Playing "12"
        // and then "3" gives 1, 2, 3.
        playLock.withLock {
            for (c in msg) {
                // Characters with no clip are skipped silently. For example, "1,0" plays only 1
                // and 0.
                clipOf(c)?.let { play(it) }
            }
        }
    }

    /**
     * 播放一段 raw 资源，播完后返回
     */
    suspend fun mediaPlay(resId: Int) {
        playLock.withLock { play(resId) }
    }

    /** Returns when the clip has finished, or at once if it cannot be played. */
    private suspend fun play(resId: Int) = suspendCancellableCoroutine { cont ->
        val player = MediaPlayer()
        cont.invokeOnCancellation { player.release() }
        try {
            // The clip is addressed by an android.resource URI built from the package name of
            // Ktx.app and the resource id.
            player.setDataSource(Ktx.app, Uri.parse("android.resource://${Ktx.app.packageName}/$resId"))
            player.setOnCompletionListener {
                it.release()
                // The isActive check stops a resume after cancellation, which would otherwise
                // throw.
                if (cont.isActive) cont.resume(Unit)
            }
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                if (cont.isActive) cont.resume(Unit)
                // Returning true marks the error as handled, so the completion listener is not
                // called afterwards and the coroutine resumes only once.
                true
            }
            // prepare is synchronous and blocks the calling thread until the clip is loaded.
            player.prepare()
            player.start()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Catch Exception in play for resId: $resId", e)
            player.release()
            if (cont.isActive) cont.resume(Unit)
        }
    }
}
