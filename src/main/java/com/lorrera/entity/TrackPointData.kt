/*
 * Holds one parking stop with start and end dates, duration, addresses and its own
 * latitude/longitude pair, each top-level field nullable.
 */
package com.lorrera.entity

data class TrackPointData(
	var location: Location?,
	var parkingAddress: Any?,
	var parkingEndDate: String?,
	var parkingStartDate: String?,
	var parkingTime: Double?,
	var address: String?
) {
	data class Location(
		var latitude: Double,
		var longitude: Double
	)
}
