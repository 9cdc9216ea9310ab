/*
 * Shows a date-range picker as a dialog over paged months and reports the chosen start and end
 * through SelectCalendarListener. In onCreate the string params are parsed into the lazily created
 * calendarBuilder first; then the layout is inflated, the month adapter is filled from the
 * builder's calendarData, and the pager opens at nowDatePageIndx. Window width, height and gravity
 * come from the host window's size and orientation, and the computed cell height is written back
 * to the builder for the adapter to use. The hasResult flag lets the confirm and reset buttons
 * report first, so the cancel and dismiss listeners send an empty pair only when no button has
 * reported.
 */
package com.quatavio.modules.data.calendar

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.quatavio.databinding.LayoutCalendarBinding
import java.text.DecimalFormat
import java.util.HashMap

class CalendarSelectDialog(hostContext: Context,
                           var params: HashMap<String, String>) :
    Dialog(hostContext, com.quatavio.R.style.CommonDialog) {
    /**
     * Kept apart from the Dialog's own context so onCreate can read resources and, when it is an
     * Activity, the size of its decor view.
     */
    private val activityContext: Context = hostContext
    lateinit var calendarBinding: LayoutCalendarBinding
    var listener: SelectCalendarListener? = null

    /**
     * The reset and confirm buttons set this before calling dismiss(), so the dismiss listener
     * does not send a second, empty result after theirs.
     */
    private var hasResult = false

    /**
     * Each key is parsed in its own try block, so a missing key or a bad value (a non-numeric
     * year, an unparseable color) leaves that builder default in place without affecting the other
     * keys.
     */
    private fun initParam() {
        params?.let { params ->
            try {
                params["startYear"]?.let { calendarBuilder.startYear = it.toInt() }
            } catch (e: Exception) {
            }

            try {
                params["startMonth"]?.let { calendarBuilder.startMonth = it.toInt() }
            } catch (e: Exception) {
            }

            try {
                params["endYear"]?.let { calendarBuilder.endYear = it.toInt() }
            } catch (e: Exception) {
            }

            try {
                params["endMonth"]?.let { calendarBuilder.endMonth = it.toInt() }
            } catch (e: Exception) {
            }

            try {
                params["dividerColor"]?.let { calendarBuilder.dividerColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["dateColor"]?.let { calendarBuilder.dateColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["titleDateColor"]?.let { calendarBuilder.titleDateColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["titleBgColor"]?.let { calendarBuilder.titleBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["weekTitleColor"]?.let { calendarBuilder.weekTitleColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["weekTitleBgColor"]?.let { calendarBuilder.weekTitleBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            params["cancelText"]?.let { calendarBuilder.cancelText = it }

            try {
                params["cancelBtnColor"]?.let { calendarBuilder.cancelBtnColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["cancelBtnBgColor"]?.let { calendarBuilder.cancelBtnBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            params["confirmText"]?.let { calendarBuilder.confirmText = it }

            try {
                params["confirmBtnColor"]?.let { calendarBuilder.confirmBtnColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["confirmBtnBgColor"]?.let { calendarBuilder.confirmBtnBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["startCheckBgColor"]?.let { calendarBuilder.startCheckBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["endCheckBgColor"]?.let { calendarBuilder.endCheckBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                params["rangeCheckBgColor"]?.let { calendarBuilder.rangeCheckBgColor = Color.parseColor(it) }
            } catch (e: Exception) {
            }

            try {
                // The same value sets both the preselected start and the builder's notion of "now"
                // through setNowTimeWithDay.
                params["defultCheckedStartDay"]?.let { calendarBuilder.checkStartDay = it.toLong() ; calendarBuilder.setNowTimeWithDay(it.toLong())}
            } catch (e: Exception) {
            }

            try {
                params["defultCheckedEndDay"]?.let { calendarBuilder.checkEndDay = it.toLong() }
            } catch (e: Exception) {
            }

            try {
                params["limitStartDay"]?.let { calendarBuilder.limitStartDay = it.toLong() }
            } catch (e: Exception) {
            }

            try {
                params["limitEndDay"]?.let { calendarBuilder.limitEndDay = it.toLong() }
            } catch (e: Exception) {
            }
            // The format string is stored as given and is not checked here.
            params["format"]?.let { format -> calendarBuilder.format = format }

            // This runs after limitEndDay is read, so the value "0" replaces any explicit
            // limitEndDay with nowTimeDay; any other value leaves the limit unchanged.
            params["isExceedNowTime"]?.let { isExceedNowTime ->
                if (isExceedNowTime == "0"){
                    calendarBuilder.limitEndDay = calendarBuilder.nowTimeDay
                }
            }

            try {
                // String.toBoolean() never throws: only "true", in any letter case, gives true,
                // and any other text gives false.
                params["multipleSelection"]?.let { calendarBuilder.multipleSelection = it.toBoolean() }
            } catch (e: Exception) {
            }
        }
    }


    lateinit var adapter:CalendarMonthAdapter
    /**
     * The builder is created on first access, which happens in initParam, and the same instance is
     * shared with the adapter.
     */
    val calendarBuilder : CalendarSelectBuilder by lazy { CalendarSelectBuilder() }

    /**
     * Reads only the builder, so it must run after the binding is inflated and initParam has
     * filled the builder.
     */
    private fun initViewStyle(){
        this.calendarBinding.clContent.setBackgroundColor(calendarBuilder.calendarBgColor)

        this.calendarBinding.viewDivider2.setBackgroundColor(calendarBuilder.dividerColor)

        this.calendarBinding.viewDivider3.setBackgroundColor(calendarBuilder.dividerColor)

        this.calendarBinding.tvMonthTitle.setTextColor(calendarBuilder.titleDateColor)

        this.calendarBinding.llTitleMonth.setBackgroundColor(calendarBuilder.titleBgColor)

        this.calendarBinding.btnCancel.setText(calendarBuilder.cancelText)
        this.calendarBinding.btnCancel.setTextColor(calendarBuilder.cancelBtnColor)
        this.calendarBinding.btnCancel.setBackgroundColor(calendarBuilder.cancelBtnBgColor)

        this.calendarBinding.btnConfirm.setText(calendarBuilder.confirmText)
        this.calendarBinding.btnConfirm.setTextColor(calendarBuilder.confirmBtnColor)
        this.calendarBinding.btnConfirm.setBackgroundColor(calendarBuilder.confirmBtnBgColor)

    }

    private fun setViewOnclick(){
        this.calendarBinding.imgvLastMonth.setOnClickListener {
            // Clamps at page 0, so tapping "previous" on the first month does nothing.
            calendarBinding.viewPager.setCurrentItem(if(calendarBinding.viewPager.getCurrentItem() - 1 <0) 0 else calendarBinding.viewPager.getCurrentItem() - 1)
        }

        this.calendarBinding.imgvNextMonth.setOnClickListener {
            // Clamps at the last index; with 12 months, tapping "next" on index 11 keeps the pager
            // at 11.
            calendarBinding.viewPager.setCurrentItem(if(calendarBinding.viewPager.getCurrentItem() + 1 >adapter.data.size -1) adapter.data.size -1 else calendarBinding.viewPager.getCurrentItem() + 1)
        }

        this.calendarBinding.btnCancel.setOnClickListener {
            dismiss()
        }

        // Clears both selected days, then reports an empty pair as the result.
        calendarBinding.btnReset.setOnClickListener {
            hasResult = true
            calendarBuilder.checkStartDay = 0
            calendarBuilder.checkEndDay = 0
            listener?.selectDate("","")
            dismiss()
        }

        this.calendarBinding.btnConfirm.setOnClickListener {
            hasResult = true
            // A start day of 0 means nothing is selected, so an empty pair is reported instead of
            // formatted times.
            if(calendarBuilder.checkStartDay==0L){
                //未选中，返回空
                listener?.selectDate("","")
                dismiss()
                return@setOnClickListener
            }
            listener?.selectDate(calendarBuilder.getFormatStartTime(), calendarBuilder.getFormatEndTime())
            dismiss()
        }
    }

    /**
     * Pads the month to two digits: month 3 becomes "03" in the title.
     */
    val format : DecimalFormat by lazy {
        DecimalFormat("00")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the dialog is cancelled, the dismiss listener also runs; whichever listener runs
        // first sets hasResult, so the empty result is sent only once.
        setOnCancelListener {
            if (!hasResult) {
                hasResult = true
                listener?.selectDate("", "")
            }
        }

        setOnDismissListener {
            if (!hasResult) {
                hasResult = true
                listener?.selectDate("", "")
            }
        }



        // Runs before the adapter is built so that the adapter and the pager read the configured
        // builder.
        initParam()

        this.calendarBinding =  LayoutCalendarBinding.inflate(layoutInflater)

        this.setCanceledOnTouchOutside(true)

        this.setContentView(calendarBinding.root)

        this.adapter = CalendarMonthAdapter(calendarBuilder)
        this.adapter.setList(calendarBuilder.calendarData)


        this.calendarBinding.viewPager.apply {
            registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)

                    // The title is the year and the padded month joined by "-", for example a year
                    // followed by "-03" for month 3.
                    val monthBean = this@CalendarSelectDialog.adapter.getItem(position) as MonthBean
                    val month = monthBean.month
                    val monthFormat = format.format(month?.toInt())

                    calendarBinding.tvMonthTitle.setText(monthBean.year.toString() + "-" + monthFormat)

                    // Redraws every page each time the page changes, not only the newly selected
                    // one.
                    this@CalendarSelectDialog.adapter.notifyDataSetChanged()

                }
            })

            this.adapter = this@CalendarSelectDialog.adapter
        }
        // Passing false jumps straight to the page without a smooth-scroll animation.
        this.calendarBinding.viewPager.setCurrentItem(calendarBuilder.nowDatePageIndx,false)

        this.setViewOnclick()

        // Calculate height based on screen orientation
        val displayMetrics = activityContext.resources.displayMetrics

        // Determine orientation from the activity window size, falling back to the display size
        val decorView = (activityContext as? Activity)?.window?.decorView
        // The decor view can report 0 before it has been laid out; in that case the display
        // metrics are used instead.
        var width = decorView?.width ?: 0
        var height = decorView?.height ?: 0
        if (width <= 0 || height <= 0) {
            width = displayMetrics.widthPixels
            height = displayMetrics.heightPixels
        }
        val isLandscape = width > height
        val density = displayMetrics.density
        val headerHeightDp  = if (isLandscape) 35f else 45f
        val cellGapDp       = 3f
        val rowCount        = 6f
        // Fixed parts of the calendar plus a gap for each of the six rows
        val calendarFixedDp = 59f + headerHeightDp + cellGapDp * rowCount

        // Get status bar height
        var statusBarHeight = 0
        try {
            // Looks up the platform's status-bar dimension; if it is missing or the lookup throws,
            // the height stays 0.
            val resourceId = activityContext.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = activityContext.resources.getDimensionPixelSize(resourceId)
            }
        } catch (e: Exception) {
        }

        val screenHeight = height - statusBarHeight

        // Portrait example: height 2000 px, status bar 80 px, density 2.5 gives a screen height of
        // 1920 and a cap of 1440 px. That is 576 dp; minus 122 dp leaves 454 dp, divided by 6 rows
        // gives 75, which coerceIn reduces to 55 dp.
        val maxCalendarHeightPx = (screenHeight * if (isLandscape) 0.88f else 0.75f).toInt()
        val maxRowHeightDp = ((maxCalendarHeightPx / density - calendarFixedDp) / rowCount).toInt()
        val cellHeightDp = maxRowHeightDp.coerceIn(22, 55)
        calendarBuilder.cellHeightDp = cellHeightDp
        // Continuing the example, (122 + 55×6) × 2.5 = 1130 px, which is under the 1440 px cap, so
        // the window is 1130 px tall.
        val calendarHeightPx = ((calendarFixedDp + cellHeightDp * 6) * density).toInt()

        // Apply to dialog window
        window?.run {
            val layoutParams = attributes
            // Landscape uses a centered window at 52% of the width; portrait fills the width and
            // sits at the bottom.
            if (isLandscape) {
                layoutParams.width = (width * 0.52f).toInt()
                layoutParams.height = minOf(calendarHeightPx, maxCalendarHeightPx)
                layoutParams.gravity = android.view.Gravity.CENTER
            } else {
                layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = minOf(calendarHeightPx, maxCalendarHeightPx)
                layoutParams.gravity = android.view.Gravity.BOTTOM
            }
            attributes = layoutParams
            setWindowAnimations(com.quatavio.R.style.dialog_anim)

        }

        // Reduce button bar height in landscape
        if (isLandscape) {
            val buttons = calendarBinding.llButtons
            val lp = buttons.layoutParams
            // 35 dp, scaled to pixels by the display density.
            lp.height = (35f * density).toInt()
            buttons.layoutParams = lp
        }

        // Apply bottom system bar inset to clContent
        ViewCompat.setOnApplyWindowInsetsListener(calendarBinding.clContent) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the bottom by the system-bar inset so the buttons stay clear of the navigation
            // bar; the insets are returned unconsumed so child views still receive them.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(calendarBinding.clContent)

        // Applies text and colors last, after the content view and the layout changes are in
        // place.
        initViewStyle()

    }

    /**
     * Both strings are empty when nothing was picked, when the selection was reset, or when the
     * dialog closed without a button result.
     */
    interface SelectCalendarListener{
        fun selectDate(startDate:String,end:String)
    }
}
