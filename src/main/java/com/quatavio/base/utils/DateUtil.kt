package com.quatavio.base.utils

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日期格式化与解析（本地时区）。
 *
 * pattern 为空时使用 [DEFAULT_PATTERN]。
 */
object DateUtil {
    const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    private fun format(pattern: String?): SimpleDateFormat =
        SimpleDateFormat(if (pattern.isNullOrEmpty()) DEFAULT_PATTERN else pattern, Locale.getDefault())

    /** 当前日期按 [pattern] 格式化，如 yyyy-MM-dd → 2024-05-01 */
    fun getCurDate(pattern: String): String {
        return format(pattern).format(Date())
    }

    /** 按 [pattern] 解析 [time]，返回毫秒时间戳；解析失败返回 0（选择器视为未设置） */
    fun getTime(time: String, pattern: String?): Long {
        return format(pattern).parse(time, ParsePosition(0))?.time ?: 0
    }

    /** 毫秒时间戳按 [pattern] 格式化 */
    fun getDateToString(millis: Long, pattern: String?): String {
        return format(pattern).format(Date(millis))
    }
}
