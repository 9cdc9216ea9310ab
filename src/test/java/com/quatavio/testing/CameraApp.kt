package com.quatavio.testing

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import java.io.FileOutputStream

/**
 * The system's camera app for a video capture (`MediaStore.ACTION_VIDEO_CAPTURE`), another app's screen that
 * [Activities] opens on top: it records at once, for the intent's EXTRA_OUTPUT or else a new video of the media store
 * (DCIM/Camera). The user stops after [CLIP_MS] of the clock and confirms: the clip (its sound, silence, as an MPEG-4
 * file: the camera app holds its own microphone) is written there, and RESULT_OK comes with the video's URI. Back
 * before that cancels (RESULT_CANCELED) and drops the video.
 */
class CameraApp : Activity() {
  private val main = Handler(Looper.getMainLooper())
  private lateinit var video: Uri
  /** Whether [video] is the camera app's own item of the media store (no EXTRA_OUTPUT). */
  private var stored = false
  private var confirmed = false
  private val confirm = Runnable {
    confirmed = true
    contentResolver.openFileDescriptor(video, "w")!!.use { FileOutputStream(it.fileDescriptor).channel.use { clip -> Sensors.silentClip(CLIP_MS, clip) } }
    if (stored) contentResolver.update(video, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
    setResult(RESULT_OK, Intent().setData(video))
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    video = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java) ?: contentResolver.insert(
      MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, "VID_${DeviceClock.now()}.mp4")
        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DCIM}/Camera")
        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      })!!.also { stored = true }
    main.postDelayed(confirm, CLIP_MS)
  }

  /** Closed before the user confirmed (Back): the recording is dropped. */
  override fun onDestroy() {
    super.onDestroy()
    if (confirmed) return
    main.removeCallbacks(confirm)
    if (stored) contentResolver.delete(video, null, null)
  }

  companion object {
    /** How long the user records before confirming. */
    const val CLIP_MS = 3000L
  }
}
