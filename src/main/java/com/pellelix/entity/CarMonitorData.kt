/*
 * Models a monitored car as a ClusterItem so map clustering can place it, turning its Location
 * into an AMap LatLng.
 */
package com.pellelix.entity

import com.amap.api.maps.model.LatLng
import com.pellelix.widget.cluster.ClusterItem

data class CarMonitorData (
    var carNo: String?,
    var speed: String?,
    var direction: Float,
    var title: String?,
    var desc: String?,
    var location: Location?,
    var status:Int=3

) : ClusterItem{
    override fun getPosition(): LatLng? {
        // When location is null the car has no position; otherwise latitude and longitude are
        // copied into a new LatLng.
        location?:let { return  null }
        return LatLng(location!!.latitude,location!!.longitude)
    }
}
