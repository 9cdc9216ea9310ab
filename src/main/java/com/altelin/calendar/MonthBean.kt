/*
 * Holds a year, month and day list; each day is VALID by default or INVALID.
 */
package com.altelin.calendar

data class MonthBean(
    var year: String?,
    var month: String?,
    var days: MutableList<DayBean>?
) {


    enum class DayType {

        INVALID,

        VALID

    }

    data class DayBean(var day: String?, var type: DayType? = DayType.VALID)

}
