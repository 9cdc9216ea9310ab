package com.quatavio.modules.audiorecord

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.quatavio.NativeAudioRecorderManagerModuleSpec
import com.quatavio.context.PermissionAction
import com.quatavio.utils.ReactEventUtil
import java.io.File

/**
 * 录音：MediaRecorder 按 JS 给定的路径与参数录音，录音中每隔 progressUpdateInterval 毫秒发送
 * recordingProgress 事件，停止后发送 recordingFinished 事件。
 */
class NativeAudioRecorderManagerModule(val reactContext: ReactApplicationContext) :
  NativeAudioRecorderManagerModuleSpec(reactContext) {

  private var recorder: MediaRecorder? = null
  private var currentOutputFile: String? = null
  private var isRecording = false
  private var isPaused = false
  private var includeBase64 = false
  private var progressUpdateInterval = DEFAULT_PROGRESS_INTERVAL

  /**
   * Recorded time excludes pauses: elapsed of the finished stretches, plus the running one since
   * [startedAt].
   */
  private var elapsedBeforePause = 0L
  private var startedAt = 0L

  private val handler = Handler(Looper.getMainLooper())
  private val progressTask = object : Runnable {
    override fun run() {
      if (!isRecording) return
      if (!isPaused) {
        val body = Arguments.createMap()
        body.putInt("currentTime", (recordedMillis() / 1000).toInt())
        ReactEventUtil.sendEvent(reactContext, EVENT_PROGRESS, body)
      }
      handler.postDelayed(this, progressUpdateInterval)
    }
  }

  override fun getTypedExportedConstants(): Map<String, Any> {
    val constants = HashMap<String, Any>()
    constants["DocumentDirectoryPath"] = reactContext.filesDir.absolutePath
    constants["LibraryDirectoryPath"] = reactContext.filesDir.absolutePath
    constants["CachesDirectoryPath"] = reactContext.cacheDir.absolutePath
    constants["MainBundlePath"] = ""
    externalDir(Environment.DIRECTORY_PICTURES)?.let { constants["PicturesDirectoryPath"] = it }
    externalDir(Environment.DIRECTORY_MUSIC)?.let { constants["MusicDirectoryPath"] = it }
    externalDir(Environment.DIRECTORY_DOWNLOADS)?.let { constants["DownloadsDirectoryPath"] = it }
    return constants
  }

  private fun externalDir(type: String): String? = reactContext.getExternalFilesDir(type)?.absolutePath

  override fun checkAuthorizationStatus(promise: Promise?) {
    val granted = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    promise?.resolve(granted)
  }

  override fun requestAuthorization(promise: Promise?) {
    UiThreadUtil.runOnUiThread {
      PermissionAction.run(RECORD_AUDIO_CODE, arrayOf(Manifest.permission.RECORD_AUDIO)) { granted ->
        promise?.resolve(granted)
      }
    }
  }

  /**
   * Settings (all optional): SampleRate, Channels, AudioEncodingBitRate, AudioEncoding
   * (aac, aac_eld, amr_nb, amr_wb, he_aac, vorbis, opus), OutputFormat (mpeg_4, aac_adts, amr_nb,
   * amr_wb, three_gpp, webm, ogg), IncludeBase64, ProgressUpdateInterval (ms).
   */
  override fun prepareRecordingAtPath(recordingPath: String?, recordingSettings: ReadableMap?, promise: Promise?) {
    if (isRecording) {
      promise?.reject("INVALID_STATE", "Please call stopRecording before preparing a new recording")
      return
    }
    if (recordingPath.isNullOrEmpty()) {
      promise?.reject("COULDNT_CONFIGURE_MEDIA_RECORDER", "No recording path given")
      return
    }
    val settings = recordingSettings
    releaseRecorder()
    val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(reactContext) else MediaRecorder()
    try {
      File(recordingPath).parentFile?.mkdirs()
      mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      mediaRecorder.setOutputFormat(outputFormat(settings?.optString("OutputFormat")))
      mediaRecorder.setAudioEncoder(audioEncoder(settings?.optString("AudioEncoding")))
      settings?.optInt("SampleRate")?.let { mediaRecorder.setAudioSamplingRate(it) }
      settings?.optInt("Channels")?.let { mediaRecorder.setAudioChannels(it) }
      settings?.optInt("AudioEncodingBitRate")?.let { mediaRecorder.setAudioEncodingBitRate(it) }
      mediaRecorder.setOutputFile(recordingPath)
      mediaRecorder.prepare()
    } catch (e: Exception) {
      Log.e(TAG, "prepareRecordingAtPath failed", e)
      mediaRecorder.release()
      promise?.reject("COULDNT_CONFIGURE_MEDIA_RECORDER", "Make sure you've added RECORD_AUDIO permission and the settings are valid: ${e.message}", e)
      return
    }
    recorder = mediaRecorder
    currentOutputFile = recordingPath
    includeBase64 = settings?.hasKey("IncludeBase64") == true && settings.getBoolean("IncludeBase64")
    progressUpdateInterval = settings?.optInt("ProgressUpdateInterval")?.toLong() ?: DEFAULT_PROGRESS_INTERVAL
    promise?.resolve(recordingPath)
  }

  override fun startRecording(promise: Promise?) {
    val mediaRecorder = recorder
    if (mediaRecorder == null) {
      promise?.reject("RECORDING_NOT_PREPARED", "Please call prepareRecordingAtPath before starting recording")
      return
    }
    if (isRecording) {
      promise?.reject("INVALID_STATE", "Please call stopRecording before starting recording")
      return
    }
    try {
      mediaRecorder.start()
    } catch (e: Exception) {
      promise?.reject("COULDNT_START_RECORDING", e.message, e)
      return
    }
    isRecording = true
    isPaused = false
    elapsedBeforePause = 0L
    startedAt = SystemClock.elapsedRealtime()
    handler.removeCallbacks(progressTask)
    handler.postDelayed(progressTask, progressUpdateInterval)
    promise?.resolve(currentOutputFile)
  }

  override fun pauseRecording(promise: Promise?) {
    val mediaRecorder = recorder
    if (mediaRecorder == null || !isRecording) {
      promise?.reject("INVALID_STATE", "Please call startRecording before pausing recording")
      return
    }
    if (!isPaused) {
      mediaRecorder.pause()
      elapsedBeforePause += SystemClock.elapsedRealtime() - startedAt
      isPaused = true
    }
    promise?.resolve(null)
  }

  override fun resumeRecording(promise: Promise?) {
    val mediaRecorder = recorder
    if (mediaRecorder == null || !isRecording) {
      promise?.reject("INVALID_STATE", "Please call startRecording before resuming recording")
      return
    }
    if (isPaused) {
      mediaRecorder.resume()
      startedAt = SystemClock.elapsedRealtime()
      isPaused = false
    }
    promise?.resolve(null)
  }

  /**
   * Resolves the recording's path and sends recordingFinished with its status, URL, duration and
   * size (and base64 when IncludeBase64 was set).
   */
  override fun stopRecording(promise: Promise?) {
    val mediaRecorder = recorder
    if (mediaRecorder == null || !isRecording) {
      promise?.reject("INVALID_STATE", "Please call startRecording before stopping recording")
      return
    }
    val duration = recordedMillis()
    handler.removeCallbacks(progressTask)
    isRecording = false
    isPaused = false
    var status = "OK"
    try {
      mediaRecorder.stop()
    } catch (e: RuntimeException) {
      // stop() right after start() throws when no audio was recorded
      status = "ERROR"
      Log.e(TAG, "stopRecording failed", e)
    }
    releaseRecorder()

    val path = currentOutputFile
    val file = File(path ?: "")
    val body = Arguments.createMap()
    body.putString("status", status)
    body.putString("audioFileURL", "file://$path")
    body.putDouble("duration", duration / 1000.0)
    body.putDouble("audioFileSize", file.length().toDouble())
    if (includeBase64 && file.isFile) {
      body.putString("base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
    }
    ReactEventUtil.sendEvent(reactContext, EVENT_FINISHED, body)
    promise?.resolve(path)
  }

  override fun invalidate() {
    super.invalidate()
    handler.removeCallbacks(progressTask)
    isRecording = false
    releaseRecorder()
  }

  private fun recordedMillis(): Long =
    elapsedBeforePause + if (isPaused) 0L else SystemClock.elapsedRealtime() - startedAt

  private fun releaseRecorder() {
    recorder?.release()
    recorder = null
  }

  private fun ReadableMap.optString(key: String): String? = if (hasKey(key)) getString(key) else null

  private fun ReadableMap.optInt(key: String): Int? = if (hasKey(key)) getInt(key) else null

  private fun outputFormat(name: String?): Int = when (name) {
    "aac_adts" -> MediaRecorder.OutputFormat.AAC_ADTS
    "amr_nb" -> MediaRecorder.OutputFormat.AMR_NB
    "amr_wb" -> MediaRecorder.OutputFormat.AMR_WB
    "three_gpp" -> MediaRecorder.OutputFormat.THREE_GPP
    "webm" -> MediaRecorder.OutputFormat.WEBM
    "ogg" -> MediaRecorder.OutputFormat.OGG
    else -> MediaRecorder.OutputFormat.MPEG_4
  }

  private fun audioEncoder(name: String?): Int = when (name) {
    "aac_eld" -> MediaRecorder.AudioEncoder.AAC_ELD
    "amr_nb" -> MediaRecorder.AudioEncoder.AMR_NB
    "amr_wb" -> MediaRecorder.AudioEncoder.AMR_WB
    "he_aac" -> MediaRecorder.AudioEncoder.HE_AAC
    "vorbis" -> MediaRecorder.AudioEncoder.VORBIS
    "opus" -> MediaRecorder.AudioEncoder.OPUS
    else -> MediaRecorder.AudioEncoder.AAC
  }

  companion object {
    val TAG = NativeAudioRecorderManagerModule::class.simpleName

    const val EVENT_PROGRESS = "recordingProgress"
    const val EVENT_FINISHED = "recordingFinished"

    private const val DEFAULT_PROGRESS_INTERVAL = 1000L

    // 录音权限请求码（> 100，与 RequestCode 中的取值不重复）
    private const val RECORD_AUDIO_CODE = 108
  }
}
