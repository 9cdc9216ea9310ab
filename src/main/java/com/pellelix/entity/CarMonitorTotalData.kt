/*
 * Models a named group with a car count as a ClusterItem, positioned from its Location like a
 * single car.
 */
package com.pellelix.entity

import com.amap.api.maps.model.LatLng
import com.pellelix.widget.cluster.ClusterItem

data class CarMonitorTotalData (
    var code: String?,
    var name: String?,
    var carCount: String?,
    var location: Location?,
    var desc: String?,
    var title: String?

) : ClusterItem {
    override fun getPosition(
    ): LatLng? {
        // A null location gives a null position instead of a LatLng.
        location?:let { return  null }
        return LatLng(location!!.latitude,location!!.longitude)
    }
}
