/*
 * Holds the settings and state of a calendar date-range picker: the years and months shown,
 * colors, button texts, selection limits, the output pattern, and the chosen start and end days
 * stored as yyyyMMdd numbers. One shared Calendar is moved by getMonthDaysDate and
 * getOneDayInWeek, so each month's weekday lookups depend on the month and year set just before
 * them. The init block records today's date in the now* fields. Each read of calendarData rebuilds
 * the month list through addMonth, which also notes where the current month's page falls. The
 * chosen days turn back into strings by parsing them as yyyyMMdd and re-formatting them with
 * format.
 */
package com.quatavio.modules.data.calendar

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue

import androidx.core.content.ContextCompat

import com.quatavio.AppResourceIds
import com.quatavio.base.Ktx
import com.quatavio.modules.data.calendar.MonthBean.DayBean
import com.quatavio.modules.data.calendar.MonthBean.DayType

import java.text.DateFormat
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarSelectBuilder {
    val TAG: String = CalendarSelectBuilder::class.java.simpleName
    /**
     * Shared and changed by the month-building methods, so after calendarData is read it no longer
     * holds the current time.
     */
    val calendar: Calendar = Calendar.getInstance()

    //日历显示的起止年月
    var startYear: Int = 1950
    var startMonth: Int = 1
    var endYear: Int = 2050
    var endMonth: Int = 12

    //日历组件背景颜色
    var calendarBgColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.white)

    //日历组件分割线颜色
    var dividerColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.color_F4F4F4)

    //日期文字颜色
    var dateColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.text_black)

    //月份标题文字颜色
    var titleDateColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.text_black)

    //月份标题文字背景颜色
    var titleBgColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.white)

    //星期标题颜色
    var weekTitleColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.text_black)

    //星期标题背景颜色
    var weekTitleBgColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.white)

    //取消按钮文字
    var cancelText: String = "取消"

    //取消按钮文字颜色
    var cancelBtnColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.text_gray)

    //取消按钮背景颜色
    var cancelBtnBgColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.white)

    //确认按钮文字
    var confirmText: String = "确定"

    //确认按钮文字颜色
    var confirmBtnColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.text_black)

    //确认按钮背景颜色
    var confirmBtnBgColor: Int = ContextCompat.getColor(Ktx.app, AppResourceIds.color.white)

    //日历组件选择开始日期背景
    var startCheckBgColor: Int = Color.parseColor("#09C160")

    //日历组件选择结束日期背景
    var endCheckBgColor: Int = Color.parseColor("#09C160")

    //日历组件选择日期区间背景
    var rangeCheckBgColor: Int = Color.parseColor("#86CCEC")

    //日历组件高度（一行日期单元格的高度）
    var cellHeightDp: Int = 0

    //日期范围限制
    var limitStartDay: Long = 0
    /**
     * Same yyyyMMdd numeric form as checkStartDay and checkEndDay, so the values compare as plain
     * Long numbers.
     */
    var limitEndDay: Long = 20501231

    //日历组件 字符串格式 返回结果格式化
    var format: String = "yyyyMMdd"

    //多选 ,单选则为false
    var multipleSelection: Boolean = true

    var nowYear = 0
    var nowMonth = 0
    var nowDay = 0
    var nowTimeDay:Long = 0
    /**
     * Set by addMonth to the list position of the month equal to nowYear/nowMonth; it keeps its
     * old value if that month is outside the range.
     */
    var nowDatePageIndx = 0

    //根据日期范围来配置月份的数据源
    var calendarData: MutableList<MonthBean>? = null
        get() {
            // The same list object is cleared and refilled on every read, so any earlier reference
            // to it sees the new contents.
            if (field == null) {
                field = mutableListOf()
            }
            field?.clear()
            // Example: start month 11 of year Y and end month 2 of year Y+1 gives the first branch
            // no match, then Y months 11–12 and Y+1 months 1–2, four entries in all.
            for (i in this.startYear..this.endYear) {
                when {
                    i == this.startYear && i == this.endYear -> {
                        for (j in this.startMonth..this.endMonth) {
                            addMonth(field!!, i, j)
                        }
                    }
                    i == this.startYear -> {
                        for (j in this.startMonth..12) {
                            addMonth(field!!, i, j)
                        }
                    }
                    i == this.endYear -> {
                        for (j in 1..this.endMonth) {
                            addMonth(field!!, i, j)
                        }
                    }
                    else -> {
                        for (j in 1..12) {
                            addMonth(field!!, i, j)
                        }
                    }
                }
            }
            return field
        }
        /**
         * Only the getter fills the list; callers change the range through startYear, startMonth,
         * endYear and endMonth.
         */
        private set

    private fun addMonth(monthList: MutableList<MonthBean>, year: Int, month: Int) {
        // monthList.size before the add is the index the new month will take.
        if(year == nowYear && month== nowMonth){
            nowDatePageIndx = monthList.size
        }
        monthList.add(MonthBean(
            year.toString(),
            month.toString(),
            getMonthDaysDate(year, month)
        ))
    }

    //选择的起始日期
    var checkStartDay: Long = 0

    //选择的结束日期
    var checkEndDay: Long = 0

    //两位数字格式，用于拼接年月日
    var df: DecimalFormat = DecimalFormat("00")

    //根据左右上下角获取圆角背景
    fun getBgDrawable(
        color: Int,
        leftTop: Boolean = false,
        rightTop: Boolean = false,
        rightBottom: Boolean = false,
        leftBottom: Boolean = false
    ): Drawable {
        var gd = GradientDrawable()
        gd.setShape(GradientDrawable.RECTANGLE)
        gd.setColor(color)
        val radius = 40f
        // GradientDrawable reads radii as x,y pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so each flag fills two slots.
        var radiusArray = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        if (leftTop) {
            // 40dp becomes pixels with the system display metrics, not the app's own Resources.
            radiusArray[0] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
            radiusArray[1] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
        } else {
            radiusArray[0] = 0f
            radiusArray[1] = 0f
        }
        if (rightTop) {
            radiusArray[2] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
            radiusArray[3] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
        } else {
            radiusArray[2] = 0f
            radiusArray[3] = 0f
        }
        if (rightBottom) {
            radiusArray[4] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
            radiusArray[5] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
        } else {
            radiusArray[4] = 0f
            radiusArray[5] = 0f
        }

        if (leftBottom) {
            radiusArray[6] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
            radiusArray[7] = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radius,
                Resources.getSystem().displayMetrics
            )
        } else {
            radiusArray[6] = 0f
            radiusArray[7] = 0f
        }
        gd.cornerRadii = radiusArray
        return gd
    }

    /**
     * Rounds only the top-left and bottom-left corners, the same shape as getBgDrawable with
     * leftTop and leftBottom set.
     */
    private fun getStartCheckBg(color: Int): Drawable? {
        var gd = GradientDrawable()
        gd.setShape(GradientDrawable.RECTANGLE)
        gd.setColor(color)
        val radius = 40f
        var radiusArray = FloatArray(8)
        radiusArray[0] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            radius,
            Resources.getSystem().displayMetrics
        )
        radiusArray[1] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            radius,
            Resources.getSystem().displayMetrics
        )
        radiusArray[2] = 0f
        radiusArray[3] = 0f
        radiusArray[4] = 0f
        radiusArray[5] = 0f
        radiusArray[6] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            radius,
            Resources.getSystem().displayMetrics
        )
        radiusArray[7] = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            radius,
            Resources.getSystem().displayMetrics
        )
        gd.cornerRadii = radiusArray
        return gd
    }

    //设置当前时间
    init {
        // Runs after the property initializers above it, so calendar is already set to the current
        // time.
        setNowTime()
    }

    /**
     * Takes the first eight digits as 4-digit year, 2-digit month and 2-digit day; shorter values
     * change nothing, and a failed number parse is swallowed after any fields already assigned.
     */
    fun setNowTimeWithDay(day: Long) {
        val df = DecimalFormat("00")
        val formatTime = day.toString()
        if (formatTime.length >= 8) {
            try {
                nowYear = formatTime.substring(0, 4).toInt()
                nowMonth = formatTime.substring(4, 6).toInt()
                nowDay = formatTime.substring(6, 8).toInt()

                // Re-padding the month and day keeps nowTimeDay at eight digits, so extra digits
                // in the input are dropped.
                nowTimeDay = ("$nowYear${df.format(nowMonth)}" +
                        "${df.format(nowDay)}").toLong()
            } catch (e: Exception) {
            }
        }
    }

    private fun setNowTime() {
        val df = DecimalFormat("00")

        nowYear = calendar[Calendar.YEAR]
        // Calendar.MONTH counts from 0, so 1 is added to match the 1–12 months used elsewhere.
        nowMonth = calendar[Calendar.MONTH] + 1
        nowDay = calendar[Calendar.DAY_OF_MONTH]

        // Month 3 is written as "03", so the value stays comparable with other yyyyMMdd numbers.
        nowTimeDay = ("$nowYear${df.format(nowMonth)}" +
                "${df.format(nowDay)}").toLong()
    }

    //根据指定年月设置 月数据源
    fun getMonthDaysDate(year: Int, month: Int): MutableList<DayBean> {
        //指定日期
        calendar.set(Calendar.MONTH, month - 1)
        // Calendar fields are only recomputed on get, so the DAY_OF_MONTH set to 1 next decides
        // the day before any weekday is read.
        calendar.set(Calendar.YEAR, year)
        val days = getMonthDays(year, month) //该月天数
        val startDayInWeek = getOneDayInWeek(1) //该月第一天星期
        // Leaves the shared calendar on the last day of this month.
        getOneDayInWeek(days) //该月最后一天星期

        var ds: MutableList<DayBean> = mutableListOf()
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a month starting on Wednesday
        // (4) gets three INVALID blanks, giving a Sunday-first grid.
        for (index in 0 until startDayInWeek - 1) {
            ds.add(DayBean("", DayType.INVALID))
        }
        for (index in 1..days) {
            ds.add(DayBean(index.toString(), DayType.VALID))
        }
        return ds
    }

    fun getDateToString(milSecond: Long, pattern: String?): String {
        Log.i(TAG, "getDateToString: ${milSecond}")
        val date = Date(milSecond)
        // Uses the default locale and time zone.
        val format = SimpleDateFormat(pattern)
        return format.format(date)
    }



    fun getDateTimeStamp(year:String?,month:String?,day:String?):Long{
        // Month "7" and day "4" become "07" and "04" after the year string, giving an eight-digit
        // yyyyMMdd number.
        return (year + "${df.format(month?.toInt())}" + "${df.format(day?.toInt())}").toLong()
    }

    fun getTime(timeStr:String?,format:String?):Long{
        // If parsing fails, the Date() made just below is kept, so the current time is returned.
        val format: DateFormat = SimpleDateFormat(format,Locale.CHINA)
        var date = Date()
        try {
            date = format.parse(timeStr)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date.time
    }

    //获取指定年月的天数
    fun getMonthDays(year: Int, month: Int): Int {
        // 天数
        var days = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        // && binds tighter than ||, so 1900 keeps 28 days and 2000 gets 29.
        if (year % 4 == 0 && (year % 100 != 0) || (year % 400 == 0)) { //闰年
            days[1] = 29
        }
        try {
            // A month outside 1–12 throws, is caught and gives 0, and then getMonthDaysDate adds
            // no VALID days.
            return days[month - 1]
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    //根据日期获取星期几
    fun getOneDayInWeek(day: Int): Int {
        calendar.set(Calendar.DAY_OF_MONTH, day)
        // The result is in the 1–7 range with Sunday as 1, for the year and month set last on the
        // shared calendar.
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    fun getFormatStartTime():String{
        // Reads checkStartDay as yyyyMMdd, turns it into milliseconds, then prints it with the
        // configured format.
        return getDateToString(getTime(checkStartDay.toString(), "yyyyMMdd"), format)
    }
    fun getFormatEndTime():String{
        // An end day of 0 means none was chosen, so an empty string is returned instead of a
        // formatted date.
        if(checkEndDay == 0L){
            return ""
        }
        return getDateToString(getTime(checkEndDay.toString(), "yyyyMMdd"), format)
    }

}
