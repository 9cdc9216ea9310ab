/*
 * Shows a bottom-anchored, full-width dialog that pages through months in a ViewPager2 and reports
 * a chosen start and end date to a listener. The string params are copied into a
 * CalendarSelectBuilder in onCreate before the layout is built. The builder supplies the month
 * list, the initial page and every colour and label. The adapter holds the same builder, so
 * selection written there is what the reset and confirm buttons read. The listener must be set
 * before the user confirms, or the result is dropped.
 */
package com.altelin.calendar

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2

import com.altelin.R

import java.text.DecimalFormat

/**
 * 选择日期对话框
 */
class CalendarSelectDialog(context: Context, var params: HashMap<String, String>) :
    Dialog(context, R.style.CommonDialog) {
    /**
     * A single builder is shared by this dialog and the adapter, and it holds both configuration
     * and the current selection.
     */
    val calendarBuilder: CalendarSelectBuilder by lazy { CalendarSelectBuilder() }
    /**
     * Pads months to two digits, so a month of 7 becomes "07".
     */
    val format: DecimalFormat by lazy { DecimalFormat("00") }
    lateinit var adapter: CalendarMonthAdapter

    /**
     * When this is null, confirm only closes the dialog.
     */
    var listener: SelectCalendarListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Params are applied first, so the builder's range and limits are set before it produces
        // the month list.
        initParam()
        this.window?.setGravity(Gravity.BOTTOM)
        this.setCanceledOnTouchOutside(true)
        this.setContentView(R.layout.layout_calendar)

        adapter = CalendarMonthAdapter(calendarBuilder)
        adapter.setList(calendarBuilder.getCalendarData())

        // The callback is registered before the adapter and the initial page are set, so page
        // changes from then on keep the title in sync.
        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val item = adapter.getItem(position)
                // The month is converted to Int before formatting, so a month of "7" gives a title
                // of "<year>-07".
                val formateMonth = format.format(item.month?.toInt())
                findViewById<TextView>(R.id.tv_month_title).text =
                    "${item.year}-${formateMonth}"
            }
        })
        findViewById<ViewPager2>(R.id.view_pager).adapter = adapter
        // Passing false jumps straight to the builder's current-month page without a scroll
        // animation.
        findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(
            calendarBuilder.nowDatePageIndx,
            false
        )
        setViewOnclick()
        val dialogWindow: Window? = window
        // Together with the bottom gravity set earlier, a MATCH_PARENT width makes the dialog a
        // full-width sheet at the bottom of the screen.
        dialogWindow?.let {
            val lp = it.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            window?.attributes = lp
            dialogWindow.setWindowAnimations(R.style.dialog_anim)
        }

        initViewStyle()
    }

    /**
     * Each key overrides a builder default only when it is present. A malformed number throws from
     * toInt or toLong, and a bad colour string throws from Color.parseColor, and either error
     * escapes onCreate.
     */
    private fun initParam() {
        this.params?.let {
            it["startYear"]?.let { calendarBuilder.startYear = it.toInt() }
            it["startMonth"]?.let { calendarBuilder.startMonth = it.toInt() }
            it["endYear"]?.let { calendarBuilder.endYear = it.toInt() }
            it["endMonth"]?.let { calendarBuilder.endMonth = it.toInt() }

            it["dividerColor"]?.let { calendarBuilder.dividerColor = Color.parseColor(it) }
            it["dateColor"]?.let { calendarBuilder.dateColor = Color.parseColor(it) }
            it["titleDateColor"]?.let { calendarBuilder.titleDateColor = Color.parseColor(it) }
            it["titleBgColor"]?.let { calendarBuilder.titleBgColor = Color.parseColor(it) }
            it["weekTitleColor"]?.let { calendarBuilder.weekTitleColor = Color.parseColor(it) }
            it["weekTitleBgColor"]?.let { calendarBuilder.weekTitleBgColor = Color.parseColor(it) }

            it["cancelText"]?.let { calendarBuilder.cancelText = it }
            it["cancelBtnColor"]?.let { calendarBuilder.cancelBtnColor = Color.parseColor(it) }
            it["cancelBtnBgColor"]?.let { calendarBuilder.cancelBtnBgColor = Color.parseColor(it) }
            it["confirmText"]?.let { calendarBuilder.confirmText = it }
            it["confirmBtnColor"]?.let { calendarBuilder.confirmBtnColor = Color.parseColor(it) }
            it["confirmBtnBgColor"]?.let { calendarBuilder.confirmBtnBgColor = Color.parseColor(it) }

            it["startCheckBgColor"]?.let { calendarBuilder.startCheckBgColor = Color.parseColor(it) }
            it["endCheckBgColor"]?.let { calendarBuilder.endCheckBgColor = Color.parseColor(it) }
            it["rangeCheckBgColor"]?.let { calendarBuilder.rangeCheckBgColor = Color.parseColor(it) }

            // Callers must use these key spellings exactly. The values are Long day values that
            // are stored as the preselected range.
            it["defultCheckedStartDay"]?.let { calendarBuilder.checkStartDay = it.toLong() }
            it["defultCheckedEndDay"]?.let { calendarBuilder.checkEndDay = it.toLong() }
            it["limitStartDay"]?.let { calendarBuilder.limitStartDay = it.toLong() }
            it["limitEndDay"]?.let { calendarBuilder.limitEndDay = it.toLong() }

            it["format"]?.let { calendarBuilder.format = it }

            // For an absent key, the nullable equals compares null with "0" and returns false. The
            // limit is replaced only for an exact "0", and that replacement wins over any
            // limitEndDay passed above.
            if (it["isExceedNowTime"].equals("0")) {//不能选择超过当日的 直接修改当前时间到 limitEndDay
                calendarBuilder.limitEndDay = calendarBuilder.nowTimeDay.toLong()
            }

            // String.toBoolean is true only for "true", ignoring case; any other text turns
            // multiple selection off.
            it["multipleSelection"]?.let { multiple ->
                calendarBuilder.multipleSelection = multiple.toBoolean()
            }
        }
    }

    /**
     * This must run after setContentView. calendarBgColor is never set from params, so the
     * background always uses the builder's own value.
     */
    private fun initViewStyle() {
        //整体样式
        findViewById<ConstraintLayout>(R.id.cl_content).setBackgroundColor(calendarBuilder.calendarBgColor)
        findViewById<View>(R.id.view_divider2).setBackgroundColor(calendarBuilder.dividerColor)
        findViewById<View>(R.id.view_divider3).setBackgroundColor(calendarBuilder.dividerColor)

        findViewById<TextView>(R.id.tv_month_title).setTextColor(calendarBuilder.titleDateColor)
        findViewById<LinearLayout>(R.id.ll_title_month).setBackgroundColor(calendarBuilder.titleBgColor)
        findViewById<TextView>(R.id.btn_cancel).text = calendarBuilder.cancelText
        findViewById<TextView>(R.id.btn_cancel).setTextColor(calendarBuilder.cancelBtnColor)
        findViewById<TextView>(R.id.btn_cancel).setBackgroundColor(calendarBuilder.cancelBtnBgColor)
        findViewById<AppCompatButton>(R.id.btn_confirm).text = calendarBuilder.confirmText
        findViewById<AppCompatButton>(R.id.btn_confirm).setTextColor(calendarBuilder.confirmBtnColor)
        findViewById<AppCompatButton>(R.id.btn_confirm).setBackgroundColor(calendarBuilder.confirmBtnBgColor)
    }

    private fun setViewOnclick() {
        // Going back from page 0 stays on 0, and going forward from the last page stays on
        // adapter.data.size - 1, so the pager index never leaves range.
        findViewById<ImageView>(R.id.imgv_last_month).setOnClickListener {
            findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(
                if (findViewById<ViewPager2>(R.id.view_pager).currentItem - 1 < 0) 0 else findViewById<ViewPager2>(
                    R.id.view_pager
                ).currentItem - 1
            )
        }
        findViewById<ImageView>(R.id.imgv_next_month).setOnClickListener {
            findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(
                if (findViewById<ViewPager2>(R.id.view_pager).currentItem + 1 > adapter.data.size - 1) adapter.data.size - 1 else findViewById<ViewPager2>(
                    R.id.view_pager
                ).currentItem + 1
            )
        }
        findViewById<TextView>(R.id.btn_cancel).setOnClickListener { dismiss() }
        // Both days are set to 0L, which confirm treats as no selection, and the pages are redrawn
        // to clear the highlight.
        findViewById<AppCompatButton>(R.id.btn_reset).setOnClickListener {
            calendarBuilder.checkStartDay = 0L
            calendarBuilder.checkEndDay = 0L
            adapter.notifyDataSetChanged()
        }
        findViewById<AppCompatButton>(R.id.btn_confirm).setOnClickListener {
            // With no start day, the listener receives two empty strings. Otherwise it receives
            // the builder's formatted start and end, and the dialog closes in both cases.
            if (calendarBuilder.checkStartDay == 0L) {//重置
                listener?.selectDate("", "")
            } else {
                listener?.selectDate(calendarBuilder.formatStartTime, calendarBuilder.formatEndTime)
            }
            dismiss()
        }
    }

    /**
     * This is the callback that receives the result of confirm.
     */
    interface SelectCalendarListener {
        fun selectDate(startDate: String, end: String)
    }
}
