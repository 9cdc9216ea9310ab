/*
 * Drives the calendar range picker end to end. Each test asks the data module for
 * selectCalendarData the way JS does and lets the main looper run so the dialog appears. It then
 * taps day cells and buttons and reads the promise answer back as a startDate/endDate pair.
 * Helpers go in order: open first, then tapDay or click on the dialog it returned, then await the
 * pending call. The last test builds the month data directly, with no dialog.
 */
package com.quatavio.modules.data.calendar

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quatavio.AppResourceIds
import com.quatavio.modules.data.NativeDataModule
import com.quatavio.testing.JsHost
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalendarSelectTest {
  private lateinit var js: JsHost
  private lateinit var module: NativeDataModule

  @Before
  fun start() {
    js = JsHost().start()
    js.activityController.windowFocusChanged(true)
    module = js.module<NativeDataModule>("NativeDataModule")
  }

  /**
   * Runs 100 ms of queued main-looper work, so posted dialog and click handling has finished
   * before the next step reads the views.
   */
  private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

  /** March 2024 only (it starts on a Friday), as JS asks for it; [extra] adds options. */
  private fun open(extra: String = ""): Pair<JsHost.Pending, CalendarSelectDialog> {
    val pending = js.start(module, "selectCalendarData",
      """[{"startYear": "2024", "startMonth": "3", "endYear": "2024", "endMonth": "3", "format": "yyyy-MM-dd"$extra}]""")
    frames()
    val dialog = ShadowDialog.getLatestDialog() as CalendarSelectDialog
    assertTrue(dialog.isShowing)
    return pending to dialog
  }

  private fun tapDay(dialog: CalendarSelectDialog, day: Int) {
    // the one month page, and its grid of days: five blank cells (Sunday to Thursday) before the 1st
    val page = (dialog.calendarBinding.viewPager.getChildAt(0) as RecyclerView).getChildAt(0)
    val days = page.findViewById<RecyclerView>(AppResourceIds.id.recycler_view_day)
    // 36 children prove the page is March 2024 as asked; a day's index is 5 + day - 1, so tapping
    // the 5th hits child 9.
    assertEquals(5 + 31, days.childCount)
    days.getChildAt(5 + day - 1).performClick()
    frames()
  }

  private fun click(dialog: CalendarSelectDialog, id: Int) {
    dialog.findViewById<View>(id).performClick()
    frames()
  }

  /**
   * Both dates are read from the answer's map; an end that was never picked comes back as an empty
   * string.
   */
  private fun range(answer: JsHost.Answer) = answer.map.let { it.getString("startDate") to it.getString("endDate") }

  @Test
  fun aRangePickedInTheCalendarAnswers() {
    val (pending, dialog) = open()
    assertEquals("2024-03", dialog.calendarBinding.tvMonthTitle.text.toString())
    tapDay(dialog, 5)
    tapDay(dialog, 10)
    click(dialog, AppResourceIds.id.btn_confirm)
    assertEquals("2024-03-05" to "2024-03-10", range(js.await(pending)))
    assertFalse(dialog.isShowing)
  }

  @Test
  fun cancelResetAndAnEmptyConfirmAnswerNoRange() {
    for (button in listOf(AppResourceIds.id.btn_cancel, AppResourceIds.id.btn_reset, AppResourceIds.id.btn_confirm)) {
      // Only the reset pass adds a preselected start day and only the cancel pass taps a day
      // first, so each of those buttons is shown to drop a pick; a confirm with nothing picked
      // answers empty as well.
      val (pending, dialog) = open(""", "defultCheckedStartDay": "20240301"""".takeIf { button == AppResourceIds.id.btn_reset } ?: "")
      if (button == AppResourceIds.id.btn_cancel) tapDay(dialog, 4)
      click(dialog, button)
      assertEquals("" to "", range(js.await(pending)))
    }
  }

  @Test
  fun rangeRules() {
    // a later day tapped first becomes the end; a third tap starts again
    var (pending, dialog) = open()
    tapDay(dialog, 20)
    tapDay(dialog, 8)
    // Start and end are kept as yyyyMMdd numbers, and the earlier day lands in the start even when
    // it is tapped second.
    assertEquals(20240308L to 20240320L, dialog.calendarBuilder.checkStartDay to dialog.calendarBuilder.checkEndDay)
    tapDay(dialog, 12)
    click(dialog, AppResourceIds.id.btn_confirm)
    // The third tap cleared the end, so confirming answers only a start.
    assertEquals("2024-03-12" to "", range(js.await(pending)))

    // days outside the limits can't be picked
    open(""", "limitStartDay": "20240310", "limitEndDay": "20240315"""").let { pending = it.first; dialog = it.second }
    tapDay(dialog, 9)
    // A refused tap shows a toast naming the broken limit as a yyyyMMdd stamp and picks nothing,
    // so 10 and 15 can still form the range.
    assertEquals("所选时间不能小于20240310", ShadowToast.getTextOfLatestToast())
    tapDay(dialog, 16)
    assertEquals("所选时间不能大于20240315", ShadowToast.getTextOfLatestToast())
    tapDay(dialog, 10)
    tapDay(dialog, 15)
    click(dialog, AppResourceIds.id.btn_confirm)
    assertEquals("2024-03-10" to "2024-03-15", range(js.await(pending)))

    // single selection only moves the start
    open(""", "multipleSelection": "false"""").let { pending = it.first; dialog = it.second }
    tapDay(dialog, 3)
    tapDay(dialog, 7)
    click(dialog, AppResourceIds.id.btn_confirm)
    assertEquals("2024-03-07" to "", range(js.await(pending)))
  }

  @Test
  fun theMonthsOfTheRange() {
    val builder = CalendarSelectBuilder().apply {
      startYear = 2023
      startMonth = 11
      endYear = 2025
      endMonth = 2
    }
    val months = builder.calendarData!!
    // Nov and Dec 2023, all twelve months of 2024, then Jan and Feb 2025: 2 + 12 + 2 = 16 with
    // both ends included; month strings carry no leading zero.
    assertEquals(16, months.size)
    assertEquals("2023" to "11", months.first().year to months.first().month)
    // 2024-02 has 29 days and starts on a Thursday: four blank cells first
    val february = months.first { it.year == "2024" && it.month == "2" }.days!!
    assertEquals(4, february.count { it.type == MonthBean.DayType.INVALID })
    assertEquals("29", february.last().day)
    // 1900 is a century year not divisible by 400, so its February has 28 days; 2000 is divisible
    // by 400, so it has 29.
    assertEquals(28, builder.getMonthDays(1900, 2))
    assertEquals(29, builder.getMonthDays(2000, 2))
    // today's stamp, as isExceedNowTime "0" limits the end to
    val today = java.text.SimpleDateFormat("yyyyMMdd").format(java.util.Date()).toLong()
    assertEquals(today, builder.nowTimeDay)
  }
}
