/*
 * Tests screenshot detection. After listenerScreenShot, images saved through the test
 * MediaStoreProvider are reported to JS as EVENT_SCREEN_SHOT events carrying the path, until
 * stopListenerScreenShot is called. A camera image and a 4000 by 3000 image in the screenshots
 * folder are not reported.
 */
package com.quatavio.modules.cashierdesk

import android.Manifest
import com.quatavio.testing.JsHost
import com.quatavio.testing.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCashierDeskModuleTest {
  private lateinit var js: JsHost

  @Before
  fun start() {
    js = JsHost().start()
    MediaStoreProvider.install()
  }

  /**
   * Images default to 320 by 470 pixels. The loop after the save allows about half a second of
   * idling and sleeping; if the observer takes longer, the event checks fail.
   */
  private fun saveImage(path: String, width: Int = 320, height: Int = 470) {
    MediaStoreProvider.saveImage(path, width, height)
    // the observer queries on a thread of its own and posts the row back to the main thread
    repeat(50) { js.idle(); Thread.sleep(10) }
  }

  /**
   * Payloads of screenshot events only, in arrival order.
   */
  private fun shots() = js.events.filter { it.first == NativeCashierDeskModule.EVENT_SCREEN_SHOT }.map { it.second }

  @Test
  fun screenshotSavedWhileListeningIsReportedToJs() {
    shadowOf(js.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    val m = js.module<NativeCashierDeskModule>("NativeCashierDeskModule")
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "listenerScreenShot"))
    saveImage("/storage/emulated/0/Pictures/Screenshots/Screenshot_20260101.png")
    assertEquals(listOf("/storage/emulated/0/Pictures/Screenshots/Screenshot_20260101.png"), shots())

    assertEquals(JsHost.Answer("resolve", true), js.call(m, "stopListenerScreenShot"))
    saveImage("/storage/emulated/0/Pictures/Screenshots/Screenshot_20260102.png")
    // The second save comes after stopping, so the count stays at one.
    assertEquals(1, shots().size)
  }

  @Test
  fun imagesThatAreNoScreenshotsAreNotReported() {
    shadowOf(js.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    js.call(js.module<NativeCashierDeskModule>("NativeCashierDeskModule"), "listenerScreenShot")
    saveImage("/storage/emulated/0/DCIM/Camera/IMG_0001.jpg")
    // larger than the screen either way round
    saveImage("/storage/emulated/0/Pictures/Screenshots/big_screenshot.png", 4000, 3000)
    assertTrue(shots().isEmpty())
  }
}
