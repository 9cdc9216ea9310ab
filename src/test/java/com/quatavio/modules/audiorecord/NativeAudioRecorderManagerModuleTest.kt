/*
 * Tests the audio recorder module's cycle of prepare, start, pause, resume and stop. Time is
 * advanced on Robolectric's main looper so the once-a-second recordingProgress events and the
 * single recordingFinished event can be checked. The second test checks the error code each call
 * rejects with when made out of order.
 */
package com.quatavio.modules.audiorecord

import android.Manifest
import com.quatavio.testing.JsHost
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class NativeAudioRecorderManagerModuleTest {
  private lateinit var js: JsHost
  private lateinit var m: NativeAudioRecorderManagerModule

  @Before
  fun start() {
    js = JsHost().start()
    m = js.module<NativeAudioRecorderManagerModule>("NativeAudioRecorderManagerModule")
  }

  /**
   * Serialises the payload of each event with the given name to a JSON string, in arrival order,
   * so whole payloads can be compared as text.
   */
  private fun events(name: String) = js.events.filter { it.first == name }.map { JsHost.toJson(it.second).toString() }

  @Test
  fun recordsToThePathWithProgressAndFinishedEvents() {
    shadowOf(js.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "checkAuthorizationStatus"))
    val docs = js.call(m, "getConstants").map.getString("DocumentDirectoryPath")
    assertEquals(js.app.filesDir.absolutePath, docs)
    val path = "$docs/voice/note.aac"

    val settings = """{"SampleRate": 22050, "Channels": 1, "AudioEncoding": "aac", "OutputFormat": "aac_adts", "AudioEncodingBitRate": 32000}"""
    assertEquals(JsHost.Answer("resolve", path), js.call(m, "prepareRecordingAtPath", "[\"$path\", $settings]"))
    // Preparing creates the missing voice folder under the files directory.
    assertTrue(File(path).parentFile!!.isDirectory)
    assertEquals(JsHost.Answer("resolve", path), js.call(m, "startRecording"))

    // Two seconds on the main looper yield progress at 1 and 2. Three paused seconds add none and
    // one resumed second adds 3, so the finished duration of 3.0 counts only recorded time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    assertEquals(listOf("""{"currentTime":1}""", """{"currentTime":2}"""), events("recordingProgress"))
    js.call(m, "pauseRecording")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
    js.call(m, "resumeRecording")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    // paused time doesn't count
    assertEquals("""{"currentTime":3}""", events("recordingProgress").last())

    assertEquals(JsHost.Answer("resolve", path), js.call(m, "stopRecording"))
    val finished = org.json.JSONObject(events("recordingFinished").single())
    assertEquals("OK", finished.getString("status"))
    assertEquals("file://$path", finished.getString("audioFileURL"))
    assertEquals(3.0, finished.getDouble("duration"), 0.01)
  }

  @Test
  fun callsOutOfOrderAreRejected() {
    assertEquals("RECORDING_NOT_PREPARED", js.call(m, "startRecording").map.getString("code"))
    assertEquals("INVALID_STATE", js.call(m, "stopRecording").map.getString("code"))
    assertEquals("INVALID_STATE", js.call(m, "pauseRecording").map.getString("code"))
    // An empty path with empty settings fails at configuration rather than with an invalid-state
    // error.
    assertEquals("COULDNT_CONFIGURE_MEDIA_RECORDER", js.call(m, "prepareRecordingAtPath", "[\"\", {}]").map.getString("code"))
  }
}
