/*
 * Builds and shows a date/time picker dialog from a map of string options and reports the picked
 * date to a callback. It takes the focused or current activity, maps each option present onto a
 * `DatePickerDialog` builder, and binds the pick handler. It then creates the dialog, sizes its
 * window by orientation, shows it, and applies text sizes. Last, it adjusts the bottom sheet,
 * which in landscape is measured and trimmed to fit between the system bars. The callback gets the
 * formatted date, or "" when the dialog closes without a pick.
 */
package com.quatavio.modules.data.calendar

import datepicker.DatePickerDialog

import android.app.Dialog
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.loper7.date_time_picker.DateTimePicker
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.utils.DateUtil

import app.ui.res.g_2

class DateSelectUtils(var params: HashMap<String, String>) {
    var TAG = DateSelectUtils::class.java.simpleName

    fun showDatePicker(listener: ((ret: String) -> Unit)?): Dialog? {
        // Uses the focused activity first and falls back to the current one; with neither, null is
        // returned and the listener is never called.
        var activity = KtxActivityManger.focusedActivity
        if (activity == null) {
            activity = KtxActivityManger.currentActivity
        }
        if (activity == null) {
            return null
        }

        val builder = DatePickerDialog.builder(activity)
        // Column indices: 0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second
        builder.setColumns(mutableListOf(0), false)

        params["title"]?.let { builder.setTitle(it) }
        // An absent key counts as "0", so back-now is always set explicitly, while
        // `showFocusDateInfo` below leaves the builder default when absent.
        if ("1" == (params["showBackNow"] ?: "0")) {
            builder.setShowBackNow(true)
        } else {
            builder.setShowBackNow(false)
        }
        params["showFocusDateInfo"]?.let { showFocusDateInfo ->
            if ("1" == showFocusDateInfo) {
                builder.setShowFocusDateInfo(true)
            } else {
                builder.setShowFocusDateInfo(false)
            }
        }
        params["showModel"]?.let { showModel -> builder.setModel(showModel.toInt()) }
        // A key that is absent gets the fixed default colour instead.
        if (params.containsKey("themeColor")) {
            builder.setThemeColor(Color.parseColor(params["themeColor"]))
        } else {
            builder.setThemeColor(Color.parseColor("#389751"))
        }
        // "MM" and "mm" are matched case-sensitively to tell month from minute; the other tokens
        // ignore case, e.g. "yyyy-MM-dd HH:mm" gives units [0, 1, 2, 3, 4].
        params["format"]?.let { dateFormat ->
            val displayUnits = ArrayList<Int>()
            if (dateFormat.contains("YYYY", true)) {
                displayUnits.add(0)
            }
            if (dateFormat.contains("MM")) {
                displayUnits.add(1)
            }
            if (dateFormat.contains("DD", true)) {
                displayUnits.add(2)
            }
            if (dateFormat.contains("hh", true)) {
                displayUnits.add(3)
            }
            if (dateFormat.contains("mm")) {
                displayUnits.add(4)
            }
            if (dateFormat.contains("ss", true)) {
                displayUnits.add(5)
            }
            builder.setDisplayUnits(displayUnits)
        }
        // `defaultTime`, `minTime` and `maxTime` are parsed with the same `format` string used for
        // display.
        params["defaultTime"]?.let { defaultTime ->
            builder.setDefaultTime(DateUtil.getTime(defaultTime, params["format"]))
        }
        params["minTime"]?.let { minTime ->
            builder.setMinTime(DateUtil.getTime(minTime, params["format"]))
        }
        params["maxTime"]?.let { maxTime ->
            builder.setMaxTime(DateUtil.getTime(maxTime, params["format"]))
        }
        params["showDateLabel"]?.let { showDateLabel ->
            if ("1" == showDateLabel) {
                builder.setShowDateLabel(true)
            } else {
                builder.setShowDateLabel(false)
            }
        }
        params["yearLabel"]?.let { builder.setYearLabel(it) }
        params["monthLabel"]?.let { builder.setMonthLabel(it) }
        params["dayLabel"]?.let { builder.setDayLabel(it) }
        params["hourLabel"]?.let { builder.setHourLabel(it) }
        params["minLabel"]?.let { builder.setMinLabel(it) }
        params["secondLabel"]?.let { builder.setSecondLabel(it) }

        params["confirmText"]?.let { builder.confirmText = it }
        params["cancelText"]?.let { builder.cancelText = it }
        params["wrapSelectorWheel"]?.let { builder.setWrapSelectorWheel("1" == it) }

        // Ensures the listener is called only once: with the picked date, or with "" when closed without a pick
        var handled = false
        // The picked millis are formatted back with the same `format`, so the result matches the
        // input style.
        builder.bind(onTimePicked = { millis ->
            handled = true
            listener?.invoke(DateUtil.getDateToString(millis, params["format"]))
        })

        val dialog = builder.create()
        // A cancel is followed by a dismiss, and a dismiss also follows a pick; the `handled` flag
        // keeps the listener to a single call across these paths.
        dialog.setOnCancelListener {
            if (!handled) {
                handled = true
                listener?.invoke("")
            }
        }
        dialog.setOnDismissListener {
            if (!handled) {
                handled = true
                listener?.invoke("")
            }
        }
        // Portrait wraps the height; landscape fills the screen so the sheet can use the full
        // height.
        val isPortrait = activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (isPortrait) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The text size and sheet adjustments run after `show()`, once the dialog's views are in
        // place.
        dialog.show()
        // A missing, non-numeric or non-positive value falls back to 18, e.g. "0" or "abc" gives
        // 18f.
        val pickerTextSizeSp = params["pickerTextSize"]?.toFloatOrNull()?.takeIf { it > 0 } ?: 18f
        applyPickerTextSize(dialog, pickerTextSizeSp)

        val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
        if (sheet != null) {
            val behavior = BottomSheetBehavior.from(sheet)
            // Hideable with collapse skipped, the sheet opens fully expanded and a swipe down
            // hides it rather than stopping halfway.
            behavior.isHideable = true
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            ViewCompat.requestApplyInsets(sheet)

            // In landscape, shrink the picker and hide parts so the sheet fits between the system bars
            if (!isPortrait) {
                val contentView = (sheet as? ViewGroup)?.getChildAt(0)
                if (contentView != null) {
                    val screenWidth = activity.window.decorView.width
                    val screenHeight = activity.window.decorView.height
                    // The decor view reports 0 before layout, and in that case the landscape fit
                    // is skipped.
                    if (screenWidth > 0 && screenHeight > 0) {
                        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
                        val systemBars = insets?.getInsets(WindowInsetsCompat.Type.systemBars())
                        val topInset = systemBars?.top ?: 0
                        val bottomInset = systemBars?.bottom ?: 0

                        // 620 dp in pixels, e.g. 1240 px at density 2.0; a shorter screen gets the
                        // smaller picker text.
                        val minDialogHeightPx = (620 * activity.resources.displayMetrics.density).toInt()
                        if (screenHeight < minDialogHeightPx) {
                            dialog.findViewById<DateTimePicker>(g_2.b)?.setTextSize(10, 12)
                        }

                        // With exact width and unspecified height, `measuredHeight` is the
                        // content's natural full height.
                        val widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY)
                        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        contentView.measure(widthSpec, heightSpec)

                        // The usable height between the bars, e.g. 1080 - 63 - 0 = 1017 px.
                        val heightLimit = screenHeight - topInset - bottomInset
                        // The first step hides two views and measures again; only if it is still
                        // too tall is the content pinned to the bottom of the sheet.
                        if (contentView.measuredHeight > heightLimit) {
                            dialog.findViewById<View>(g_2.j)?.visibility = View.GONE
                            dialog.findViewById<View>(g_2.q)?.visibility = View.GONE

                            contentView.measure(widthSpec, heightSpec)
                        }
                        if (contentView.measuredHeight > heightLimit) {
                            val p = contentView.layoutParams as? FrameLayout.LayoutParams
                            p?.gravity = Gravity.BOTTOM
                        }
                    }
                }
            }
        }
        return dialog
    }

    private fun applyPickerTextSize(dialog: Dialog, pickerTextSizeSp: Float) {
        // Guards direct calls, since `showDatePicker` already passes only positive sizes.
        if (pickerTextSizeSp <= 0f) {
            return
        }
        dialog.findViewById<TextView>(g_2.q)?.setTextSize(TypedValue.COMPLEX_UNIT_SP, pickerTextSizeSp)
        // When the wheel view is missing, only the first text view is resized.
        val wheels = dialog.findViewById<DateTimePicker>(g_2.b) ?: return
        // The size is truncated to a whole number and passed as both arguments, e.g. 18.7f gives
        // 18, 18.
        val rows = pickerTextSizeSp.toInt()
        wheels.setTextSize(rows, rows)
    }
}
