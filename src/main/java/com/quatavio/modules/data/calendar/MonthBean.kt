/*
 * Holds a month's year and day list, each day marked valid or invalid, defaulting to valid.
 */
package com.quatavio.modules.data.calendar

data class MonthBean (

    var year :String?,
    var month:String?,
    var days:List<DayBean>?
){

    data class DayBean(
        var day:String?,
        var type:DayType? = DayType.VALID
    )

    enum class DayType {
        INVALID,
        VALID
    }
}
