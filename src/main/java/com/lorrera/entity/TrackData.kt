/*
 * Holds one tracked position sample with time, direction, speed, an untyped coordinate and a
 * latitude/longitude pair, all nullable.
 */
package com.lorrera.entity

data class TrackData(
	var acquisitionTime: String?,
	var coordinate: Any?,
	var direction: Int?,
	var location: Location?,
	var speed: Double?
) {
	data class Location(
		var latitude: Double,
		var longitude: Double
	)
}
