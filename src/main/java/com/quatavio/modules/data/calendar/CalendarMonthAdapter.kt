/*
 * Shows a list of months, each with a seven-column grid of day cells, and turns taps on those
 * cells into either one date or a start–end range. The selection lives on the shared
 * CalendarSelectBuilder. The outer adapter binds one MonthBean per row, colours the week header
 * and builds a new CalendarDayAdapter for that month's days. A tap checks the day against
 * limitStartDay and limitEndDay, writes checkStartDay or checkEndDay as timestamps, and then calls
 * notifyDataSetChanged so every month rebinds. The day adapter reads the same builder fields to
 * choose each cell's height, text colour and highlight.
 */
package com.quatavio.modules.data.calendar

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quatavio.AppResourceIds
import com.quatavio.modules.data.calendar.MonthBean.DayBean
import com.quatavio.modules.data.calendar.MonthBean.DayType
import com.quatavio.utils.DeviceUtils

class CalendarMonthAdapter : BaseQuickAdapter<MonthBean, BaseViewHolder> {
    var calendarSelectBuilder: CalendarSelectBuilder
    /**
     * These drawables are built once in the constructor from the builder's colours, and every day
     * cell of every month shares them.
     */
    var startCheckBg: Drawable
    var endCheckBg: Drawable
    var startViewBg: Drawable
    var endViewBg: Drawable
    var rangeViewBg: Drawable

    constructor(calendarSelectBuilder: CalendarSelectBuilder, layoutResId: Int = AppResourceIds.layout.item_calendar_month) : super(
        layoutResId
    ) {
        this.calendarSelectBuilder = calendarSelectBuilder
        // The two check backgrounds pass true for all four flags. The two range-end backgrounds
        // each pass a different pair of true flags, and rangeViewBg uses getBgDrawable's defaults.
        startCheckBg = calendarSelectBuilder.getBgDrawable(calendarSelectBuilder.startCheckBgColor, true, true, true, true)
        endCheckBg =
            calendarSelectBuilder.getBgDrawable(calendarSelectBuilder.endCheckBgColor, true, true, true, true)
        startViewBg =
            calendarSelectBuilder.getBgDrawable(calendarSelectBuilder.rangeCheckBgColor, true, false, false, true)
        endViewBg =
            calendarSelectBuilder.getBgDrawable(calendarSelectBuilder.rangeCheckBgColor, false, true, true, false)
        rangeViewBg =
            calendarSelectBuilder.getBgDrawable(calendarSelectBuilder.rangeCheckBgColor)
    }

    override fun convert(holder: BaseViewHolder, monthBean: MonthBean) {
        val llWeek = holder.getView<LinearLayout>(AppResourceIds.id.ll_week)
        llWeek.setBackgroundColor(calendarSelectBuilder.weekTitleBgColor)
        val rvDay = holder.getView<RecyclerView>(AppResourceIds.id.recycler_view_day)
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_sunday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_monday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_tuesday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_wednesday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_thursday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_friday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))
        ((llWeek.findViewById<View>(AppResourceIds.id.tv_saturday) as TextView).setTextColor(calendarSelectBuilder.weekTitleColor))

        // A new layout manager and day adapter are created on every bind, so a recycled month row
        // never keeps the previous month's days. The seven columns match the seven week-title
        // views above.
        rvDay.setLayoutManager(GridLayoutManager(context, 7))
        val calendarDayAdapter = CalendarDayAdapter(monthBean)
        calendarDayAdapter.setList(monthBean.days)
        rvDay.setAdapter(calendarDayAdapter)
        calendarDayAdapter.setOnItemClickListener(OnItemClickListener { baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val dayBean = baseQuickAdapter.getItem(position) as DayBean
            if (dayBean.type == DayType.INVALID) {
                return@OnItemClickListener
            }
            // A day whose timestamp is before limitStartDay is rejected with a toast that shows
            // the raw limit value. The comparison is strict, so the limit day itself can be
            // selected.
            if (calendarSelectBuilder.limitStartDay > calendarSelectBuilder.getDateTimeStamp(
                    monthBean.year,
                    monthBean.month,
                    dayBean.day
                )
            ) {
                Toast.makeText(
                    context,
                    "所选时间不能小于" + calendarSelectBuilder.limitStartDay,
                    Toast.LENGTH_SHORT
                ).show()
                return@OnItemClickListener
            }
            // This mirrors the lower bound: only days after limitEndDay are rejected, and the
            // limit day itself passes.
            if (calendarSelectBuilder.limitEndDay < calendarSelectBuilder.getDateTimeStamp(
                    monthBean.year,
                    monthBean.month,
                    dayBean.day
                )
            ) {
                Toast.makeText(
                    context,
                    "所选时间不能大于" + calendarSelectBuilder.limitEndDay,
                    Toast.LENGTH_SHORT
                ).show()
                return@OnItemClickListener
            }
            // In single mode only checkStartDay is written, and checkEndDay is left as it is.
            if (!calendarSelectBuilder.multipleSelection) { //单选
                calendarSelectBuilder.checkStartDay =
                    calendarSelectBuilder.getDateTimeStamp(
                        monthBean.year,
                        monthBean.month,
                        dayBean.day
                    )
                // This rebinds the outer adapter, which rebuilds each month's day adapter, so the
                // old highlight clears in other months as well.
                notifyDataSetChanged()
                return@OnItemClickListener
            }
            // 0L marks an unset date, so the first tap in range mode only sets the start.
            if (calendarSelectBuilder.checkStartDay == 0L) { //无开始日期
                calendarSelectBuilder.checkStartDay =
                    calendarSelectBuilder.getDateTimeStamp(
                        monthBean.year,
                        monthBean.month,
                        dayBean.day
                    )
                notifyDataSetChanged()
                return@OnItemClickListener
            }
            // A tap after a complete range starts a new range at the tapped day and clears the end
            // back to 0.
            if (calendarSelectBuilder.checkEndDay != 0L) { //已有开始和结束日期
                calendarSelectBuilder.checkStartDay =
                    calendarSelectBuilder.getDateTimeStamp(
                        monthBean.year,
                        monthBean.month,
                        dayBean.day
                    )
                calendarSelectBuilder.checkEndDay = 0
                notifyDataSetChanged()
                return@OnItemClickListener
            }
            if (calendarSelectBuilder.checkStartDay != 0L) {
                val currentStamp = calendarSelectBuilder.getDateTimeStamp(
                    monthBean.year,
                    monthBean.month,
                    dayBean.day
                )
                // With the start at stamp 100, tapping 200 gives the range 100–200. Tapping 50
                // moves 100 to the end and gives 50–100. Tapping 100 again sets both start and end
                // to 100, which is drawn as a single day.
                if (currentStamp > calendarSelectBuilder.checkStartDay) {
                    calendarSelectBuilder.checkEndDay = currentStamp
                } else {
                    calendarSelectBuilder.checkEndDay = calendarSelectBuilder.checkStartDay
                    calendarSelectBuilder.checkStartDay = currentStamp
                }
                notifyDataSetChanged()
                return@OnItemClickListener
            }
        })
    }

    inner class CalendarDayAdapter constructor(
        var monthBean: MonthBean,
        layoutResId: Int = AppResourceIds.layout.item_calendar_day
    ) :
        BaseQuickAdapter<DayBean, BaseViewHolder>(layoutResId) {


        override fun convert(holder: BaseViewHolder, dayBean: DayBean) {
            // density converts dp to pixels: a cellHeightDp of 40 at density 2.0 gives 80 px.
            val scale = context.resources.displayMetrics.density
            val viewBg = holder.getView<View>(AppResourceIds.id.view_bg)
            val tvContent = holder.getView<TextView>(AppResourceIds.id.tv_content)
            val tvDivider = holder.getView<View>(AppResourceIds.id.view_divider)
            val cellHeight = calendarSelectBuilder.cellHeightDp
            // A positive cellHeightDp takes priority over the tablet sizes. If neither applies,
            // the heights from the layout file stay.
            if (cellHeight > 0) {
                tvContent.layoutParams = tvContent.layoutParams.apply {
                    this.height = (cellHeight * scale).toInt()
                }
                tvDivider.layoutParams = tvDivider.layoutParams.apply {
                    height = (3 * scale).toInt()
                }
            } else if (DeviceUtils.isTablet(context)) {
                tvContent.layoutParams = tvContent.layoutParams.apply {
                    height = (80 * scale).toInt()
                }
                tvDivider.layoutParams = tvDivider.layoutParams.apply {
                    height = (10 * scale).toInt()
                }
            }
            tvContent.text = dayBean.day
            tvContent.setTextColor(calendarSelectBuilder.dateColor)
            // Invalid cells still show their text in dateColor but never get a selection
            // background.
            if (dayBean.type == DayType.INVALID) {
                return
            }
            val currentStamp = calendarSelectBuilder.getDateTimeStamp(monthBean.year, monthBean.month, dayBean.day)
            // With no start date set, nothing in the month is highlighted.
            if (calendarSelectBuilder.checkStartDay == 0L) {
                return
            }
            // The start cell always gets the check drawable. The range strip behind it is added
            // only when an end exists and differs from the start.
            if (calendarSelectBuilder.checkStartDay == currentStamp) { //开始日期
                tvContent.background = startCheckBg
                if (calendarSelectBuilder.checkEndDay == 0L || calendarSelectBuilder.checkStartDay == calendarSelectBuilder.checkEndDay) { //单选或单天多选
                } else viewBg.background = startViewBg
                return
            }
            // The end cell gets both the end check drawable and the strip piece that closes the
            // range.
            if (calendarSelectBuilder.checkEndDay == currentStamp) {  //结束日期
                tvContent.background = endCheckBg
                viewBg.background = endViewBg
                return
            }
            // Days strictly between start and end get only the range colour on viewBg, with no
            // check drawable on the text.
            if (calendarSelectBuilder.checkStartDay < currentStamp && currentStamp < calendarSelectBuilder.checkEndDay
            ) {  //开始与结束之间
                viewBg.setBackgroundColor(calendarSelectBuilder.rangeCheckBgColor)
            }
        }
    }
}
