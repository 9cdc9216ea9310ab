/*
 * Checks the date picker dialog opened by selectDate. Each test starts the call with a JSON
 * options object, lets the main looper run and finds the shown dialog. It inspects the title,
 * wheels and texts, then presses submit or cancel to read what the JS promise gets. The format
 * string decides which wheels are visible and how the answer is written, and defaultTime and
 * minTime are read in that same format.
 */
package com.quatavio.modules.data.calendar

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.loper7.date_time_picker.DateTimePicker
import com.quatavio.AppResourceIds
import com.quatavio.modules.data.NativeDataModule
import com.quatavio.testing.JsHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DateSelectTest {
  private lateinit var js: JsHost
  private lateinit var module: NativeDataModule

  @Before
  fun start() {
    js = JsHost().start()
    js.activityController.windowFocusChanged(true)
    module = js.module<NativeDataModule>("NativeDataModule")
  }

  private fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

  private fun open(options: String): Pair<JsHost.Pending, Dialog> {
    val pending = js.start(module, "selectDate", "[$options]")
    frames()
    // The dialog is taken as a plain Dialog, so the tests reach its views only by resource id.
    return pending to ShadowDialog.getLatestDialog()
  }

  private fun click(dialog: Dialog, id: Int) {
    dialog.findViewById<View>(id).performClick()
    frames()
  }

  /** Which wheels (year, month, day, hour, minute, second) the picker shows. */
  private fun shownWheels(dialog: Dialog) = listOf(
    AppResourceIds.id.np_datetime_year, AppResourceIds.id.np_datetime_month, AppResourceIds.id.np_datetime_day,
    AppResourceIds.id.np_datetime_hour, AppResourceIds.id.np_datetime_minute, AppResourceIds.id.np_datetime_second
  ).map { dialog.findViewById<View>(it).visibility == View.VISIBLE }

  @Test
  fun theDatePickedAnswersInTheAskedFormat() {
    val (pending, dialog) = open("""{"title": "开始日期", "format": "yyyy-MM-dd", "defaultTime": "2024-03-05", "confirmText": "好"}""")
    assertEquals("开始日期", dialog.findViewById<TextView>(AppResourceIds.id.tv_title).text.toString())
    assertEquals(listOf(true, true, true, false, false, false), shownWheels(dialog))
    assertEquals("好", dialog.findViewById<TextView>(AppResourceIds.id.dialog_submit).text.toString())
    click(dialog, AppResourceIds.id.dialog_submit)
    // The answer is the default time written in the asked format and delivered as a resolve.
    assertEquals(JsHost.Answer("resolve", "2024-03-05"), js.await(pending))
    assertFalse(dialog.isShowing)
  }

  @Test
  fun cancellingAnswersNothing() {
    val (pending, dialog) = open("""{"format": "yyyy-MM-dd"}""")
    click(dialog, AppResourceIds.id.dialog_cancel)
    // Cancelling still resolves, with an empty string, rather than rejecting.
    assertEquals(JsHost.Answer("resolve", ""), js.await(pending))
  }

  @Test
  fun formatsAndLimits() {
    // hours and minutes: five wheels; the text size of the focus date follows pickerTextSize
    var (pending, dialog) = open("""{"format": "yyyy-MM-dd HH:mm", "defaultTime": "2024-03-05 08:30", "showFocusDateInfo": "1", "pickerTextSize": "20"}""")
    assertEquals(listOf(true, true, true, true, true, false), shownWheels(dialog))
    val focusDate = dialog.findViewById<TextView>(AppResourceIds.id.tv_choose_date)
    // The focus line uses its own pattern, with a unit after each field, not the asked format.
    assertEquals("2024年03月05日08时30分", focusDate.text.toString())
    // pickerTextSize is taken in sp, so the expected pixel size is 20 times the scaled density.
    assertEquals(20f * js.activity.resources.displayMetrics.scaledDensity, focusDate.textSize, 0.01f)
    click(dialog, AppResourceIds.id.dialog_submit)
    assertEquals("2024-03-05 08:30", js.await(pending).value)

    // a default time before minTime is held at minTime
    open("""{"format": "yyyy/MM", "defaultTime": "2020/01", "minTime": "2023/06", "maxTime": "2025/12"}""").let { pending = it.first; dialog = it.second }
    // Looked up before submit so that its time can still be read after the dialog has closed.
    val picker = dialog.findViewById<DateTimePicker>(AppResourceIds.id.dateTimePicker)
    assertEquals(listOf(true, true, false, false, false, false), shownWheels(dialog))
    click(dialog, AppResourceIds.id.dialog_submit)
    assertEquals("2023/06", js.await(pending).value)
    // The picker itself is held at minTime, not just the answer text.
    assertEquals(picker.getMillisecond(), com.quatavio.base.utils.DateUtil.getTime("2023/06", "yyyy/MM"))

    // a default time not in the format is not set: the picker opens at today
    open("""{"format": "yyyy-MM-dd", "defaultTime": "05/03/2024"}""").let { pending = it.first; dialog = it.second }
    click(dialog, AppResourceIds.id.dialog_submit)
    // The expected text is built from the current clock in the same format.
    assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date()), js.await(pending).value)
  }
}
