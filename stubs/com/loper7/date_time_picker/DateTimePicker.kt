// Stand-in for loper7's DateTimePicker (com.github.loperSeven:DateTimePicker, JitPack only): a row of number
// wheels (0 year, 1 month, 2 day, 3 hour, 4 minute, 5 second) over one point in time, kept between a minimum
// and a maximum, that reports each change. Its wheels are the dt_layout_date_picker layout.
package com.loper7.date_time_picker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.view.children
import com.quatavio.databinding.DtLayoutDatePickerBinding
import java.util.Calendar

class DateTimePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val binding = DtLayoutDatePickerBinding.inflate(LayoutInflater.from(context), this, true)
    private val wheels = listOf(
        binding.npDatetimeYear, binding.npDatetimeMonth, binding.npDatetimeDay,
        binding.npDatetimeHour, binding.npDatetimeMinute, binding.npDatetimeSecond
    )
    private val fields = intArrayOf(
        Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
    )
    private val calendar = Calendar.getInstance()
    private var minMillisecond = timeOf(1900, 0, 1, 0, 0, 0)
    private var maxMillisecond = timeOf(2100, 11, 31, 23, 59, 59)
    private var labels = arrayOf("年", "月", "日", "时", "分", "秒")
    private var showLabel = true
    private var onDateTimeChanged: ((Long) -> Unit)? = null

    init {
        wheels.forEachIndexed { index, wheel ->
            wheel.setOnValueChangedListener { _, _, newVal -> onWheelChanged(index, newVal) }
            // the wheel's text is its formatted value; NumberPicker's filter for typed digits would strip the
            // label and blank a value with more digits than the maximum ("03" of max 3)
            wheel.children.filterIsInstance<EditText>().forEach { it.filters = arrayOf() }
        }
        refresh()
    }

    fun setDisplayType(types: IntArray?) {
        wheels.forEachIndexed { index, wheel ->
            wheel.visibility = if (types == null || types.isEmpty() || index in types) View.VISIBLE else View.GONE
        }
    }

    fun setMinMillisecond(millisecond: Long) {
        minMillisecond = millisecond
        if (maxMillisecond < minMillisecond) maxMillisecond = minMillisecond
        refresh()
    }

    fun setMaxMillisecond(millisecond: Long) {
        maxMillisecond = millisecond
        if (minMillisecond > maxMillisecond) minMillisecond = maxMillisecond
        refresh()
    }

    fun setDefaultMillisecond(millisecond: Long) {
        calendar.timeInMillis = millisecond
        refresh()
        onDateTimeChanged?.invoke(getMillisecond())
    }

    fun getMillisecond(): Long = calendar.timeInMillis

    fun setWrapSelectorWheel(types: List<Int>, wrapSelector: Boolean) {
        types.forEach { wheels.getOrNull(it)?.wrapSelectorWheel = wrapSelector }
    }

    fun showLabel(show: Boolean) {
        showLabel = show
        refresh()
    }

    fun setLabelText(year: String, month: String, day: String, hour: String, min: String, second: String) {
        labels = arrayOf(year, month, day, hour, min, second)
        refresh()
    }

    fun setThemeColor(color: Int) {
        // Every value is drawn in this colour here, not only the selected one as in the library.
        wheels.forEach { it.textColor = color }
    }

    /** Text size of the wheels in sp. */
    fun setTextSize(textSize: Int, selectTextSize: Int) {
        // Android's NumberPicker has one text size, so the larger size is used for every value,
        // where the library draws the selected value at its own size.
        val size = maxOf(textSize, selectTextSize).toFloat()
        wheels.forEach {
            it.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.displayMetrics)
        }
    }

    fun setOnDateTimeChangedListener(listener: ((Long) -> Unit)?) {
        onDateTimeChanged = listener
    }

    private fun onWheelChanged(index: Int, value: Int) {
        val parts = IntArray(6) { calendar.get(fields[it]) }
        parts[index] = if (index == 1) value - 1 else value
        // A day past the end of the new month becomes that month's last day.
        parts[2] = minOf(parts[2], daysIn(parts[0], parts[1]))
        calendar.timeInMillis = timeOf(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5])
        refresh()
        onDateTimeChanged?.invoke(getMillisecond())
    }

    /** Keeps the time between min and max and gives each wheel the range the wheels before it allow. */
    private fun refresh() {
        calendar.timeInMillis = calendar.timeInMillis.coerceIn(minMillisecond, maxMillisecond)
        val min = Calendar.getInstance().apply { timeInMillis = minMillisecond }
        val max = Calendar.getInstance().apply { timeInMillis = maxMillisecond }
        var atMin = true
        var atMax = true
        for (index in wheels.indices) {
            val field = fields[index]
            val offset = if (index == 1) 1 else 0
            val value = calendar.get(field)
            val low = if (atMin) min.get(field) else calendar.getActualMinimum(field)
            val high = if (atMax) max.get(field) else calendar.getActualMaximum(field)
            val wheel = wheels[index]
            wheel.minValue = 0
            wheel.maxValue = high + offset
            wheel.minValue = low + offset
            wheel.value = value + offset
            wheel.setFormatter { v -> (if (index == 0) "$v" else "%02d".format(v)) + if (showLabel) labels[index] else "" }
            atMin = atMin && value == min.get(field)
            atMax = atMax && value == max.get(field)
        }
    }

    private fun daysIn(year: Int, month: Int): Int =
        Calendar.getInstance().apply { clear(); set(year, month, 1) }.getActualMaximum(Calendar.DAY_OF_MONTH)

    private fun timeOf(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
        Calendar.getInstance().apply { clear(); set(year, month, day, hour, minute, second) }.timeInMillis
}
