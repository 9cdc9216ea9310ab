/*
 * Configures a bottom-sheet date-time picker from the values a Builder collects. Builder setters
 * only store values and return the same builder. create hands that builder to the dialog, whose
 * init applies columns, bounds, labels, colours, title, today shortcut, corner shape and button
 * texts once. showFocusDate and the confirm button keep reading the builder afterwards: its
 * columns and labels for the focus text, and its callback on confirm. Each wheel change reported
 * by the picker rebuilds the focus text from only the displayed columns.
 */
package datepicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.quatavio.databinding.DtDialogTimePickerBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 底部弹出的日期时间选择框（dt_dialog_time_picker）：标题、当前选中日期与“回到今天”、滚轮、取消/确定。
 * Built through [Builder]: confirm hands the wheels' time (ms) to [Builder.bind]'s callback; cancel, back
 * or an outside touch only close it.
 */
class DatePickerDialog private constructor(context: Context, private val builder: Builder) :
    BottomSheetDialog(context) {

    /**
     * CARD, CUBE and STACK are the values setModel expects. Any other value takes the square,
     * zero-radius branch.
     */
    companion object {
        /** 背景样式：卡片（圆角） */
        const val CARD = 0
        /** 背景样式：方形 */
        const val CUBE = 1
        /** 背景样式：仅上方圆角 */
        const val STACK = 2

        fun builder(context: Context): Builder = Builder(context)
    }

    /**
     * The binding is initialised before init runs because it is declared above the init block, and
     * init uses it straight away.
     */
    private val binding = DtDialogTimePickerBinding.inflate(layoutInflater)

    init {
        setContentView(binding.root)
        val picker = binding.dateTimePicker
        // displayUnits holds column indices from 0 (year) to 5 (second), passed in the order the
        // caller gave.
        picker.setDisplayType(builder.displayUnits.toIntArray())
        // 0 leaves the wheels' own bounds.
        if (builder.minTime > 0) picker.setMinMillisecond(builder.minTime)
        if (builder.maxTime > 0) picker.setMaxMillisecond(builder.maxTime)
        picker.showLabel(builder.showDateLabel)
        picker.setLabelText(builder.yearLabel, builder.monthLabel, builder.dayLabel, builder.hourLabel, builder.minLabel, builder.secondLabel)
        picker.setThemeColor(builder.themeColor)
        // Entries are applied column by column in insertion order. A column that was never set is
        // not touched here.
        builder.wrapSelectorWheel.forEach { (column, wrap) -> picker.setWrapSelectorWheel(listOf(column), wrap) }
        // The listener is registered before the default time is set, so a change the picker
        // reports for that default already reaches showFocusDate.
        picker.setOnDateTimeChangedListener { millisecond -> showFocusDate(millisecond) }
        // A defaultTime of 0 or below counts as unset, and the current time is used instead.
        picker.setDefaultMillisecond(if (builder.defaultTime > 0) builder.defaultTime else System.currentTimeMillis())

        binding.tvTitle.text = builder.title
        // An empty title hides the title view rather than leaving a blank row.
        binding.tvTitle.visibility = if (builder.title.isEmpty()) View.GONE else View.VISIBLE
        // The focus row shows the picked date; "back to today" sits in it, or stands alone without it.
        binding.linearNow.visibility = if (builder.showFocusDateInfo) View.VISIBLE else View.GONE
        binding.tvGoBack.visibility = if (builder.showBackNow) View.VISIBLE else View.GONE
        // When showBackNow is false, both buttons are hidden whatever the other flag says. When
        // both flags are true, only tvGoBack shows.
        binding.btnToday.visibility = if (builder.showBackNow && !builder.showFocusDateInfo) View.VISIBLE else View.GONE
        binding.tvGoBack.setTextColor(builder.themeColor)
        binding.btnToday.setTextColor(builder.themeColor)
        // Both buttons share one listener that moves the wheels to the current time without
        // confirming or closing.
        val backToNow = View.OnClickListener { picker.setDefaultMillisecond(System.currentTimeMillis()) }
        binding.tvGoBack.setOnClickListener(backToNow)
        binding.btnToday.setOnClickListener(backToNow)

        binding.linearBg.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            // This converts 12 dp to pixels; on a 3.0-density screen r is 36.
            val r = 12 * context.resources.displayMetrics.density
            // cornerRadii takes x,y pairs for top-left, top-right, bottom-right and bottom-left.
            // STACK rounds only the first two corners, and CUBE or an unknown model gets eight
            // zeros.
            cornerRadii = when (builder.model) {
                CARD -> floatArrayOf(r, r, r, r, r, r, r, r)
                STACK -> floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                else -> FloatArray(8)
            }
        }

        binding.dialogCancel.text = builder.cancelText
        // cancel closes the dialog without calling onTimePicked.
        binding.dialogCancel.setOnClickListener { cancel() }
        binding.dialogSubmit.text = builder.confirmText
        binding.dialogSubmit.setTextColor(builder.themeColor)
        binding.dialogSubmit.setOnClickListener {
            // The callback receives the wheels' current time before the dialog closes. With no
            // bind call it is null, and the button only dismisses.
            builder.onTimePicked?.invoke(picker.getMillisecond())
            dismiss()
        }
    }

    // 按显示的列拼出日期，例如只显示年月日时为 "2024年03月05日"
    private fun showFocusDate(millisecond: Long) {
        val parts = listOf("yyyy", "MM", "dd", "HH", "mm", "ss")
        val labels = listOf(builder.yearLabel, builder.monthLabel, builder.dayLabel, builder.hourLabel, builder.minLabel, builder.secondLabel)
        // Columns are sorted so the text always reads from year to second, whatever order
        // setDisplayUnits received. Each label is quoted so SimpleDateFormat prints it literally.
        // For example, units [2, 0, 1] with the default labels give yyyy'年'MM'月'dd'日'.
        val pattern = builder.displayUnits.sorted().joinToString("") { "${parts[it]}'${labels[it]}'" }
        // Locale.CHINA fixes how digits are formatted, while the time zone is the device default.
        binding.tvChooseDate.text = SimpleDateFormat(pattern, Locale.CHINA).format(Date(millisecond))
    }

    /**
     * Holds every option with its default until create. The dialog reads the internal fields
     * directly, so their names and meanings are shared with it.
     */
    class Builder(private val context: Context) {
        internal var title = ""
        internal var showBackNow = true
        internal var showFocusDateInfo = true
        internal var model = CARD
        /**
         * This is the default theme colour, used for the confirm and today buttons and passed to
         * the picker.
         */
        internal var themeColor = Color.parseColor("#0089FF")
        /**
         * By default all six columns, from year to second, are shown.
         */
        internal var displayUnits: List<Int> = listOf(0, 1, 2, 3, 4, 5)
        /**
         * For defaultTime, minTime and maxTime, 0 means unset: the default falls back to now, and
         * the bounds are left as the picker has them.
         */
        internal var defaultTime = 0L
        internal var minTime = 0L
        internal var maxTime = 0L
        internal var showDateLabel = true
        internal var yearLabel = "年"
        internal var monthLabel = "月"
        internal var dayLabel = "日"
        internal var hourLabel = "时"
        internal var minLabel = "分"
        internal var secondLabel = "秒"
        /** Column (0 year … 5 second) to whether its wheel wraps round; later calls win. */
        internal val wrapSelectorWheel = linkedMapOf<Int, Boolean>()
        internal var onTimePicked: ((Long) -> Unit)? = null

        var confirmText = "确定"
        var cancelText = "取消"

        /** 指定列的滚轮是否循环 */
        fun setColumns(columns: MutableList<Int>, wrapSelectorWheel: Boolean) = apply {
            // Only the listed columns are overwritten. For example, setWrapSelectorWheel(true)
            // followed by setColumns([0], false) fixes the year wheel and lets the other wheels
            // wrap.
            columns.forEach { this.wrapSelectorWheel[it] = wrapSelectorWheel }
        }

        /** 所有列的滚轮是否循环 */
        fun setWrapSelectorWheel(wrapSelectorWheel: Boolean) = apply {
            (0..5).forEach { this.wrapSelectorWheel[it] = wrapSelectorWheel }
        }

        fun setTitle(title: String) = apply { this.title = title }

        fun setShowBackNow(show: Boolean) = apply { showBackNow = show }

        fun setShowFocusDateInfo(show: Boolean) = apply { showFocusDateInfo = show }

        fun setModel(model: Int) = apply { this.model = model }

        fun setThemeColor(color: Int) = apply { themeColor = color }

        /** 显示的列：0 年、1 月、2 日、3 时、4 分、5 秒 */
        fun setDisplayUnits(units: List<Int>) = apply { displayUnits = units }

        fun setDefaultTime(millisecond: Long) = apply { defaultTime = millisecond }

        fun setMinTime(millisecond: Long) = apply { minTime = millisecond }

        fun setMaxTime(millisecond: Long) = apply { maxTime = millisecond }

        fun setShowDateLabel(show: Boolean) = apply { showDateLabel = show }

        fun setYearLabel(label: String) = apply { yearLabel = label }

        fun setMonthLabel(label: String) = apply { monthLabel = label }

        fun setDayLabel(label: String) = apply { dayLabel = label }

        fun setHourLabel(label: String) = apply { hourLabel = label }

        fun setMinLabel(label: String) = apply { minLabel = label }

        fun setSecondLabel(label: String) = apply { secondLabel = label }

        /** 确定时回调选中的时间（毫秒） */
        fun bind(onTimePicked: (Long) -> Unit) = apply { this.onTimePicked = onTimePicked }

        /**
         * Every dialog created here shares this builder, so setter calls made after create still
         * change its focus text and confirm callback.
         */
        fun create(): DatePickerDialog = DatePickerDialog(context, this)
    }
}
