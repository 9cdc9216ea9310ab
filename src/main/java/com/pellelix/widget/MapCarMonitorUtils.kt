/*
 * Draws vehicle markers on an AMap MapView in two ways: setCarMarker turns each given item into
 * its own marker built from an inflated layout, while setCarClusterMarker parses a JSON array into
 * CarMonitorData and hands it to a ClusterOverlay that groups nearby points. Both paths first
 * destroy the markers tracked in markers and refill carMarkerData before drawing. Taps on a single
 * vehicle go to React Native as a "MAP_MONITOR_MARKER_CLCIK" event carrying the item as JSON. Taps
 * on totals or on multi-item clusters move the camera instead. destory releases the tracked
 * markers and the overlay.
 */
package com.pellelix.widget

import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.facebook.react.bridge.ReactContext
import com.pellelix.R
import com.pellelix.entity.CarMonitorData
import com.pellelix.entity.CarMonitorTotalData
import com.quatavio.base.Ktx
import com.quatavio.base.ext.GsonUtils
import com.quatavio.base.ext.toJson
import com.quatavio.utils.ReactEventUtil
import com.pellelix.widget.cluster.ClusterClickListener
import com.pellelix.widget.cluster.ClusterItem
import com.pellelix.widget.cluster.ClusterOverlay
import com.google.gson.JsonParser

/**
 * Implements ClusterClickListener so that the overlay built in setCarClusterMarker reports cluster
 * taps to onClick.
 */
class MapCarMonitorUtils(var mapView: MapView?) : ClusterClickListener {

    //标记点集合
    var markers: MutableList<Marker> = mutableListOf()

    //车辆标记数据
    var carMarkerData: MutableList<ClusterItem>? = mutableListOf()

    //标记点击监听是否已设置
    var isSetMarkerClick = false

    //是否正在设置车辆标记
    var isSetmarkerIng = false

    //聚合管理器
    private var mClusterOverlay: ClusterOverlay? = null

    //开启聚合的半径
    private val clusterRadius = 80

    /**
     * Checked by initMap before it applies the zoom floor and scale control.
     */
    var isInitMap = false

    //车辆标记
    fun setCarMarker(data: List<ClusterItem>?) {
        // A call made while a redraw is still running is dropped rather than queued, and the flag
        // is reset only after every item has been drawn.
        if (isSetmarkerIng) return
        isSetmarkerIng = true
        //清理原来的车辆标记点
        markers.forEach {
            it.destroy()
        }
        // clear() removes every overlay on the map, not only the markers tracked in markers.
        mapView?.map?.clear()
        markers.clear()
        this.carMarkerData?.clear()
        if (data != null) {
            carMarkerData?.addAll(data)
        }
        // Items that are not CarMonitorData are cast to CarMonitorTotalData, so the list may hold
        // only these two types or the cast throws.
        carMarkerData?.forEach {
            if (it is CarMonitorData) {
                setMarkers(it)
            } else {
                setMarkersTotal(it as CarMonitorTotalData)
            }
        }
        isSetmarkerIng = false
        // Runs after each redraw, but the listener is installed only once because of the
        // isSetMarkerClick guard.
        setTrackMarkerClick()
    }

    //车辆聚合标记
    fun setCarClusterMarker(json: String) {
        initMap()
        mapView?.let {
            //清理原来的车辆标记点
            markers.forEach {
                it.destroy()
            }
            markers.clear()

            // The previous overlay is destroyed before a new one replaces it, so two overlays
            // never draw the same data.
            mClusterOverlay?.onDestroy()

            carMarkerData?.clear()
            var carMonitorDataList: MutableList<CarMonitorData> = mutableListOf()

            //解析数据
            try {
                // If parsing fails partway, the elements parsed before the exception are kept and
                // still clustered.
                JsonParser().parse(json).asJsonArray.forEach {
                    carMonitorDataList.add(
                        GsonUtils.gson.fromJson(
                            it,
                            CarMonitorData::class.java
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            carMarkerData?.addAll(carMonitorDataList)

            //初始化聚合管理器
            mClusterOverlay = ClusterOverlay(
                it.map, carMarkerData,
                dp2Px(clusterRadius.toFloat()).toInt(),
                Ktx.app
            )
            // The overlay just above gets clusterRadius converted by dp2Px, which uses the system
            // display metrics, so 80dp at density 3.0 becomes 240px.
            mClusterOverlay?.setOnClusterClickListener(this)
            // With no items the overlay still exists, but the camera is left where it was.
            if (carMarkerData.isNullOrEmpty()) return
            // The camera centres on the first parsed item, not on the bounds of all items.
            carMarkerData!![0]?.position?.let {
                mapView?.map?.animateCamera(CameraUpdateFactory.newLatLng(it))
            }
        }
    }

    private fun initMap() {
        if (!isInitMap) {
            mapView?.let {
                // Applies a minimum zoom of 5 and turns on the scale bar.
                it.map.setMinZoomLevel(5f)
                it.map.uiSettings.setScaleControlsEnabled(true)
            }
        }
    }

    //标记点击设置
    private fun setTrackMarkerClick() {
        if (isSetMarkerClick) return
        // Returning true consumes the tap, so the default info window never opens. Markers with no
        // attached object do nothing. Total markers zoom in one level, and all other markers send
        // their object to React Native.
        mapView?.map?.setOnMarkerClickListener { marker ->
            marker.`object`?.let {
                if (marker.`object` is CarMonitorTotalData) {
                    mapView?.map?.animateCamera(CameraUpdateFactory.zoomIn())
                } else {
                    ReactEventUtil.sendEvent(
                            mapView?.context as? ReactContext,
                            "MAP_MONITOR_MARKER_CLCIK",
                            marker.`object`.toJson()
                        )
                }
            }
            true
        }
        isSetMarkerClick = true
    }

    //设置车辆标记
    private fun setMarkers(bean: CarMonitorData) {
        mapView?.let {
            val inflater = LayoutInflater.from(it.context)
            val view = inflater.inflate(R.layout.layout_monitor_marker, null)
            bean.title?.let {
                view.findViewById<TextView>(R.id.tv_title).text = it
                view.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            }
            bean.desc?.let {
                view.findViewById<TextView>(R.id.tv_info).text = it
                view.findViewById<TextView>(R.id.tv_info).visibility = View.VISIBLE
            }

            //获取点标识图片
            when (bean.status) {
                2 -> {
                    view.findViewById<ImageView>(R.id.imgv_marker)
                        .setImageResource(R.mipmap.ic_car_monitor_marker_run)
                }

                4 -> {
                    view.findViewById<ImageView>(R.id.imgv_marker)
                        .setImageResource(R.mipmap.ic_car_monitor_marker_error)
                }

                else -> {
                    view.findViewById<ImageView>(R.id.imgv_marker)
                        .setImageResource(R.mipmap.ic_car_monitor_marker_stop)
                }
            }
            // Only the icon view is rotated by direction (degrees), so the title and info text
            // stay level.
            view.findViewById<ImageView>(R.id.imgv_marker).rotation =
                bean.direction.toFloat()

            val options = MarkerOptions()
            // A missing location passes a null position to the options.
            options.position(bean.location?.let { loc ->
                LatLng(
                    loc.latitude,
                    loc.longitude
                )
            })
            options.draggable(false)
            // The icon is a bitmap snapshot of the inflated view, so later changes to the view do
            // not reach the marker.
            options.icon(BitmapDescriptorFactory.fromView(view))
            options.isFlat = false
            val marker = mapView?.map?.addMarker(options)
            // The attached bean lets the click listener tell vehicle markers from total markers.
            marker?.`object` = bean
            marker?.let { it1 -> markers.add(it1) }
        }
    }

    //设置总数车辆
    private fun setMarkersTotal(bean: CarMonitorTotalData) {
        mapView?.let {
            val inflater = LayoutInflater.from(it.context)
            // Total markers use a separate layout that shows the title as an address and the
            // description as a count.
            val view = inflater.inflate(R.layout.layout_map_monitor_merge_marker, null)
            bean.title?.let {
                view.findViewById<TextView>(R.id.tv_address).text = it
                view.findViewById<TextView>(R.id.tv_address).visibility = View.VISIBLE
            }
            bean.desc?.let {
                view.findViewById<TextView>(R.id.tv_num).text = it
                view.findViewById<TextView>(R.id.tv_num).visibility = View.VISIBLE
            }

            val options = MarkerOptions()
            options.position(bean.location?.let { loc ->
                LatLng(
                    loc.latitude,
                    loc.longitude
                )
            })
            options.draggable(false)
            options.icon(BitmapDescriptorFactory.fromView(view))
            options.isFlat = false
            val marker = mapView?.map?.addMarker(options)
            marker?.`object` = bean
            marker?.let { it1 -> markers.add(it1) }
        }
    }

    /**
     * Leaves carMarkerData and other map overlays untouched.
     */
    fun destory() {
        markers.forEach {
            it.destroy()
        }
        markers.clear()
        mClusterOverlay?.onDestroy()
    }

    override fun onClick(marker: Marker?, clusterItems: List<ClusterItem>?) {
        // A cluster holding one item is treated as a single vehicle and must be CarMonitorData for
        // the cast to succeed.
        if (clusterItems?.size == 1) {
            val data = clusterItems[0] as CarMonitorData
            ReactEventUtil.sendEvent(
                    mapView?.context as? ReactContext,
                    "MAP_MONITOR_MARKER_CLCIK",
                    data.toJson()
                )
        } else {
            // For a larger cluster, the bounds grow to include every item's position so the camera
            // can frame them all.
            val builder = LatLngBounds.Builder()

            for (p in clusterItems!!) {
                builder.include(p.position)
            }

            val bounds = builder.build()
            mapView?.let {
                // At a display density of 2.0, the 60dp padding becomes 120px around the bounds.
                val padding = dp2Px(60f).toInt()
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding)
                mapView?.map?.animateCamera(cameraUpdate)
            }
        }
    }

    //dp 转 px
    private fun dp2Px(dp: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )


}
