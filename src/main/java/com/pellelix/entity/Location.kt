package com.pellelix.entity

/**
 * 车辆所在位置（经纬度）
 */
data class Location(
    var latitude: Double,
    var longitude: Double
)
