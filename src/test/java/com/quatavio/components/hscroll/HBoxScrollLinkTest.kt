/*
 * Exercises linked horizontal scrolling of HBoxScrollView rows through NativeDataModule's
 * linkScrollView and unlinkScrollView. Rows are created through JsHost and given content wider
 * than the screen. The main looper is advanced in 50 ms steps so queued follow-up scrolls run.
 * Linked rows form groups that copy one row's scroll to the others, a touched row leads its group,
 * and a link to a row not yet created is retried before it is answered.
 */
package com.quatavio.components.hscroll

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.ReadableMap
import com.quatavio.modules.data.NativeDataModule
import com.quatavio.testing.JsHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HBoxScrollLinkTest {
  private lateinit var js: JsHost
  private lateinit var module: NativeDataModule

  @Before
  fun start() {
    js = JsHost().start()
    module = js.module<NativeDataModule>("NativeDataModule")
  }

  /** A table row as JS makes it: the view manager's view holding content wider than the screen. */
  private fun row(tag: Int, props: String = "{}"): HBoxScrollView {
    val view = js.createView(tag, "HBoxScrollView", props) as HBoxScrollView
    // The 4000-wide child gives the row room for the offsets used below, up to 500.
    view.addView(View(view.context).apply { minimumWidth = 4000; minimumHeight = 40 })
    frames()
    return view
  }

  private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

  private fun link(a: Int, b: Int) = assertEquals("resolve", js.call(module, "linkScrollView", "[$a, $b]").kind)

  private fun touch(view: View, action: Int) {
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
  }

  @Test
  fun scrollingOneLinkedRowScrollsTheOther() {
    val first = row(1, """{"scrollEventThrottle": 0}""")
    val second = row(2)
    link(1, 2)

    // 250.7 lands at 250, so the fraction is dropped rather than rounded.
    js.viewCommand(1, "scrollToX", "[250.7]")
    frames()
    assertEquals(250, first.scrollX)
    assertEquals(250, second.scrollX)
    first.scrollTo(400, 0)
    frames()
    assertEquals(400, second.scrollX)
    // the row reports its scrolling to JS, every change with a throttle of 0
    val offsets = js.events.filter { it.first == "topScroll" }.map { it.second as ReadableMap }
      .filter { it.getInt("target") == 1 }.map { it.getMap("contentOffset")!!.getDouble("x") }
    // Only row 1 has a throttle of 0, and only its events are kept, giving one offset for the
    // command and one for the direct scrollTo.
    assertEquals(listOf(250.0, 400.0), offsets)
  }

  @Test
  fun linksChainAndUnlinkingStopsFollowing() {
    val rows = (1..3).map { row(it) }
    link(1, 2)
    link(2, 3)

    // Row 3 follows row 1 through row 2, which is linked to both.
    rows[0].scrollTo(300, 0)
    frames()
    assertEquals(listOf(300, 300, 300), rows.map { it.scrollX })

    assertEquals("resolve", js.call(module, "unlinkScrollView", "[2, 3]").kind)
    rows[0].scrollTo(120, 0)
    frames()
    // After unlinking rows 2 and 3, row 3 keeps 300 while rows 1 and 2 move together.
    assertEquals(listOf(120, 120, 300), rows.map { it.scrollX })
  }

  @Test
  fun resetScrollGroupMovesTheWholeGroupOrAnUnlinkedRowAlone() {
    val rows = (1..3).map { row(it) }
    val alone = row(4)
    link(1, 2)
    link(2, 3)
    rows[0].scrollTo(500, 0)
    frames()

    js.viewCommand(3, "resetScrollGroup", "[40]")
    // No frames run before the check, so the whole group moves within the command itself, even
    // when it is sent to the last row.
    assertEquals(listOf(40, 40, 40), rows.map { it.scrollX })
    js.viewCommand(4, "resetScrollGroup", "[70]")
    assertEquals(70, alone.scrollX)
    assertEquals(listOf(40, 40, 40), rows.map { it.scrollX })
  }

  @Test
  fun aHeldRowLeadsItsGroup() {
    val held = row(1)
    val other = row(2)
    link(1, 2)
    touch(held, MotionEvent.ACTION_DOWN)

    // the other row can't wander off while one is held: it is put back in line
    other.scrollTo(300, 0)
    frames()
    assertEquals(0, other.scrollX)
    held.scrollTo(150, 0)
    frames()
    assertEquals(150, other.scrollX)
  }

  @Test
  fun aLinkWaitsForItsRowsToBeCreated() {
    val first = row(1)
    // With a 50 ms timeout the call is still unanswered, because row 2 does not exist yet.
    assertEquals("pending", js.call(module, "linkScrollView", "[1, 2]", timeoutMs = 50).kind)
    // row 2 comes within the retries (3, 100 ms apart): the link is made and answered then
    val second = row(2)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    first.scrollTo(90, 0)
    frames()
    assertEquals(90, second.scrollX)
  }

  @Test
  fun aLinkToARowThatNeverComesIsAnsweredAfterItsRetries() {
    row(1)
    // each turn of the wait moves the clock past one retry (3, 100 ms apart)
    val answer = js.call(module, "linkScrollView", "[1, 2]", timeoutMs = 2_000) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    // After the retries run out, the call is still resolved, with an empty value, rather than
    // rejected.
    assertEquals(JsHost.Answer("resolve", ""), answer)
  }
}
