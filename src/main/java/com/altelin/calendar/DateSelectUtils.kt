/*
 * Builds a CardDatePickerDialog on the current activity and configures it from string params.
 * Boolean options use "1" to mean on, and the "format" param controls three things: which wheels
 * are shown, how default, minimum and maximum times are parsed, and how the chosen time is
 * returned. If there is no current activity, nothing is shown and the listener is never called.
 */
package com.altelin.calendar

import android.graphics.Color

import com.loper7.date_time_picker.dialog.CardDatePickerDialog
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.utils.DateUtil

/**
 *
 * 选择日期
 *
 **/
class DateSelectUtils(
    var params: HashMap<String, String>
) {
    var TAG: String? = this.javaClass.simpleName

    fun showDatePicker(listener: ((dateTime: String) -> Unit)?) {
        var currentActivity = KtxActivityManger.getCurrentActivity()
        if (currentActivity != null) {
            var pickerDialog = CardDatePickerDialog.builder(currentActivity)
            this.params["title"]?.let {
                pickerDialog.setTitle(it)
            }

            // When showBackNow is absent or not exactly "1", it is set to false. showFocusDateInfo
            // below is changed only when its key is present.
            if ("1".equals(this.params["showBackNow"])) {
                pickerDialog.showBackNow(true)
            } else {
                pickerDialog.showBackNow(false)
            }

            this.params["showFocusDateInfo"]?.let {
                if ("1".equals(it)) pickerDialog.showFocusDateInfo(true)
                else pickerDialog.showFocusDateInfo(false)
            }

            this.params["showModel"]?.let { pickerDialog.setBackGroundModel(it.toInt()) }
            this.params["themeColor"]?.let { pickerDialog.setThemeColor(Color.parseColor(it)) }
            // "MM" and "mm" are matched case-sensitively so that month and minute stay apart,
            // while the other tokens ignore case. For example, "yyyy-MM-dd HH:mm" yields [0, 1, 2,
            // 3, 4] and shows no seconds wheel.
            this.params["format"]?.let {
                // 0..5: year, month, day, hour, minute, second
                var displayType = ArrayList<Int>()
                if (it.contains("YYYY", true)) {
                    displayType.add(0)
                }
                if (it.contains("MM")) {
                    displayType.add(1)
                }
                if (it.contains("DD", true)) {
                    displayType.add(2)
                }
                if (it.contains("hh", true)) {
                    displayType.add(3)
                }
                if (it.contains("mm")) {
                    displayType.add(4)
                }
                if (it.contains("ss", true)) {
                    displayType.add(5)
                }
                pickerDialog.setDisplayType(displayType)
            }
            // Default, minimum and maximum times are parsed with the same format string, which may
            // be null when no "format" key is given.
            this.params["defaultTime"]
                ?.let { pickerDialog.setDefaultTime(DateUtil.getTime(it, this.params["format"])) }
            this.params["minTime"]
                ?.let { pickerDialog.setMinTime(DateUtil.getTime(it, this.params["format"])) }
            this.params["maxTime"]
                ?.let { pickerDialog.setMaxTime(DateUtil.getTime(it, this.params["format"])) }
            this.params["showDateLabel"]?.let {
                if ("1".equals(it)) pickerDialog.showDateLabel(true)
                else pickerDialog.showDateLabel(false)
            }
            this.params["yearLabel"]?.let { pickerDialog.setYearLabel(it) }
            this.params["monthLabel"]?.let { pickerDialog.setMonthLabel(it) }
            this.params["dayLabel"]?.let { pickerDialog.setDayLabel(it) }
            this.params["hourLabel"]?.let { pickerDialog.setHourLabel(it) }
            this.params["minLabel"]?.let { pickerDialog.setMinLabel(it) }
            this.params["secondLabel"]?.let { pickerDialog.setSecondLabel(it) }
            this.params["confirmText"]?.let { pickerDialog.chooseText = it }
            this.params["cancelText"]?.let { pickerDialog.cancelText = it }
            this.params["wrapSelectorWheel"]?.let { pickerDialog.setWrapSelectorWheel("1".equals(it)) }
            // The chosen value is turned back into a string with the same format, so the output
            // matches the format the caller supplied.
            pickerDialog.setOnChoose {
                listener?.invoke(DateUtil.getDateToString(it, params["format"]))
            }
            pickerDialog.build().show()
        }
    }
}
