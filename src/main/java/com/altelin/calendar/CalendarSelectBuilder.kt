/*
 * Builds the month-by-month data for a date-range picker and holds its colours, button texts and
 * selected dates. getCalendarData walks every month from startYear/startMonth to endYear/endMonth.
 * For each month, getMonthDaysDate returns blank cells for the weekday offset, then one cell per
 * day. addMonth records which list position holds the current month. Dates are kept as yyyyMMdd
 * longs; getDateTimeStamp builds them, and getFormatStartTime/getFormatEndTime turn them back into
 * text in the chosen pattern. The shared calendar is changed by getMonthDaysDate, and
 * getOneDayInWeek reads whatever year and month were set last.
 */
package com.altelin.calendar

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import com.altelin.Ktx
import com.altelin.R
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarSelectBuilder {
    val TAG = javaClass.simpleName
    val calendar: Calendar

    var startYear = 1950
    var startMonth = 1
    var endYear = 2050
    var endMonth = 12
    var nowTimeDay = 0L
    var limitStartDay = 0L
    /**
     * The day limits are yyyyMMdd numbers, so they compare in date order as plain longs; 20501231
     * is the last day of the default endYear.
     */
    var limitEndDay = 20501231L

    /**
     * A value of 0 means no date is picked; getFormatEndTime returns an empty string while
     * checkEndDay is 0.
     */
    var checkStartDay = 0L
    var checkEndDay = 0L

    var nowYear = 0
    var nowMonth = 0
    var nowDay = 0

    /**
     * addMonth sets this to the list position of the current month. It stays 0 when the current
     * month falls outside the configured range.
     */
    var nowDatePageIndx = 0

    init {
        calendar = Calendar.getInstance()
        // This reads today's date before any later call moves the shared calendar to another
        // month.
        setNowTime()
    }

    private fun setNowTime() {
        val df = DecimalFormat("00")
        nowYear = calendar[Calendar.YEAR]
        nowMonth = calendar[Calendar.MONTH] + 1
        nowDay = calendar[Calendar.DAY_OF_MONTH]
        // Each part is zero-padded, so 2024, 3 and 7 become "20240307" and then 20240307.
        nowTimeDay = ("" + nowYear + df.format(nowMonth) + df.format(nowDay)).toLong()
    }

    fun getMonthDays(year: Int, month: Int): Int {
        val monthDays =
            intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        // This is the Gregorian leap rule: 2024 and 2000 give February 29 days, while 1900 gives
        // 28.
        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
            monthDays[1] = 29
        }
        var result = 0
        // A month outside 1..12 throws an index exception, which is caught, so the method returns
        // 0.
        try {
            result = monthDays[month - 1]
        } catch (e: Exception) {
            e.stackTrace
        }
        return result
    }

    //根据当前年月中的日期判断是星期几
    fun getOneDayInWeek(day: Int): Int {
        // This uses the year and month already in the calendar. DAY_OF_WEEK runs from 1 for Sunday
        // to 7 for Saturday.
        calendar[Calendar.DAY_OF_MONTH] = day
        return calendar[Calendar.DAY_OF_WEEK]
    }

    fun getMonthDaysDate(year: Int, month: Int): List<MonthBean.DayBean> {
        calendar[Calendar.MONTH] = month - 1
        calendar[Calendar.YEAR] = year
        val maxDayOfMonth = getMonthDays(year, month)
        val oneDayNumInWeek = getOneDayInWeek(1)
        val maxDayNumInWeek = getOneDayInWeek(maxDayOfMonth)
        val result: MutableList<MonthBean.DayBean> =
            ArrayList()
        // Sunday is the first column. A month that starts on Wednesday (4) gets 3 blank INVALID
        // cells, so day 1 lands in the fourth column. Nothing is added after the last day.
        for (i in 0 until oneDayNumInWeek - 1) {
            result.add(MonthBean.DayBean("", MonthBean.DayType.INVALID))
        }
        for (i in 1..maxDayOfMonth) {
            result.add(MonthBean.DayBean("" + i, MonthBean.DayType.VALID))
        }
        return result
    }

    /**
     * The list is created once and reused. Each getCalendarData call clears and refills the same
     * list, so earlier returned references see the new contents.
     */
    private var calendarData: MutableList<MonthBean>? = null
    fun getCalendarData(): List<MonthBean>? {
        if (calendarData == null) {
            calendarData = ArrayList()
        }
        calendarData!!.clear()
        // The year decides which months are added. If start and end share a year, only
        // startMonth..endMonth is used. Start 2023/11 with end 2024/2 gives November and December
        // 2023, then January and February 2024. The defaults give 101 years of 12 months, so 1212
        // entries.
        for (year in startYear..endYear) {
            if (year == startYear && year == endYear) {
                for (month in startMonth..endMonth) {
                    addMonth(year, month)
                }
            } else if (year == startYear) {
                for (month in startMonth..12) {
                    addMonth(year, month)
                }
            } else if (year == endYear) {
                for (month in 1..endMonth) {
                    addMonth(year, month)
                }
            } else {
                for (month in 1..12) {
                    addMonth(year, month)
                }
            }
        }
        return calendarData
    }

    private fun addMonth(year: Int, month: Int) {
        // The size before the add equals the index the new month will get.
        if (year == nowYear && month == nowMonth) {
            nowDatePageIndx = calendarData!!.size
        }
        calendarData!!.add(
            MonthBean(
                "" + year,
                "" + month,
                getMonthDaysDate(year, month)
            )
        )
    }

    /**
     * The colours are read from application resources once, when the builder is created. Assigning
     * a field replaces its value.
     */
    var calendarBgColor = Ktx.app.resources.getColor(R.color.white)

    var dividerColor = Ktx.app.resources.getColor(R.color.color_F4F4F4)

    var dateColor = Ktx.app.resources.getColor(R.color.text_black)
    var titleDateColor = Ktx.app.resources.getColor(R.color.text_black)
    var titleBgColor = Ktx.app.resources.getColor(R.color.white)
    var weekTitleColor = Ktx.app.resources.getColor(R.color.text_black)
    var weekTitleBgColor = Ktx.app.resources.getColor(R.color.white)

    var cancelText = "取消"
    var cancelBtnColor = Ktx.app.resources.getColor(R.color.text_gray)
    var cancelBtnBgColor = Ktx.app.resources.getColor(R.color.white)

    var confirmText = "确定"
    var confirmBtnColor = Ktx.app.resources.getColor(R.color.text_black)
    var confirmBtnBgColor = Ktx.app.resources.getColor(R.color.white)

    var startCheckBgColor = Color.parseColor("#09C160")
    var endCheckBgColor = Color.parseColor("#09C160")
    var rangeCheckBgColor = Color.parseColor("#86CCEC")

    /**
     * This is the output pattern for the formatted start and end times only; the stored day values
     * stay yyyyMMdd.
     */
    var format = "yyyyMMdd"
    var multipleSelection = true

    /**
     * The radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left. Only the
     * left pairs get 40dp, so the left side is rounded and the right side stays square.
     */
    private fun getStartCheckBg(color: Int): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(color)
        drawable.cornerRadii =
            floatArrayOf(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40f,
                    Resources.getSystem().getDisplayMetrics()
                ), TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40f,
                    Resources.getSystem().getDisplayMetrics()
                ), 0f, 0f,
                0f, 0f,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40f,
                    Resources.getSystem().getDisplayMetrics()
                ), TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    40f,
                    Resources.getSystem().getDisplayMetrics()
                )
            )
        return drawable
    }

    /**
     * Each true flag gives that corner a 40dp radius, using the same pair order as
     * getStartCheckBg. Passing leftTop and leftBottom as true rebuilds the start-cell shape.
     */
    fun getBgDrawable(
        color: Int,
        leftTop: Boolean = false,
        rightTop: Boolean = false,
        rightBottom: Boolean = false,
        leftBottom: Boolean = false
    ): Drawable {
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.setColor(color)
        val radii =
            floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        if (leftTop) {
            radii[0] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
            radii[1] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
        } else {
            radii[0] = 0f
            radii[1] = 0f
        }
        if (rightTop) {
            radii[2] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
            radii[3] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
        } else {
            radii[2] = 0f
            radii[3] = 0f
        }
        if (rightBottom) {
            radii[4] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
            radii[5] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
        } else {
            radii[4] = 0f
            radii[5] = 0f
        }
        if (leftBottom) {
            radii[6] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
            radii[7] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().getDisplayMetrics()
            )
        } else {
            radii[6] = 0f
            radii[7] = 0f
        }
        drawable.cornerRadii = radii
        return drawable
    }

    var df = DecimalFormat("00")

    /**
     * Month and day are padded to two digits: "2024", "3", "7" gives 20240307. A non-numeric month
     * or day throws NumberFormatException from toInt.
     */
    fun getDateTimeStamp(year: String?, month: String?, day: String?): Long {
        return ("" + year + df
            .format(month?.toInt()) + df.format(day?.toInt())).toLong()
    }

    fun getFormatStartTime(): String {
        // The stored long goes to its yyyyMMdd string, then to epoch milliseconds, then to text in
        // the chosen format. For example, 20240307 with format "yyyy-MM-dd" gives "2024-03-07".
        val time = getTime(checkStartDay.toString(), "yyyyMMdd")
        return getDateToString(time, format)
    }

    fun getFormatEndTime(): String {
        if (checkEndDay == 0L) {
            return ""
        }
        val time = getTime(checkEndDay.toString(), "yyyyMMdd")
        return getDateToString(time, format)
    }

    fun getTime(timeStr: String, format: String): Long {
        val simpleDateFormat = SimpleDateFormat(format, Locale.CHINA)
        var date = Date()
        try {
            // If parsing fails, date keeps its initial Date(), so the caller gets the current time
            // instead of the requested day.
            date = simpleDateFormat.parse(timeStr)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date.time
    }

    fun getDateToString(milSecond: Long, pattern: String?): String {
        Log.i(TAG, "getDateToString: $milSecond")
        val date = Date(milSecond)
        // This formatter uses the device's default locale, whereas getTime parses with
        // Locale.CHINA.
        val format = SimpleDateFormat(pattern)
        return format.format(date)
    }
}
