/*
 * Exposes a native map view to React Native as the "MapView" component and passes JS props and
 * commands through to it. React creates views with createViewInstance, and commands arrive by the
 * ids listed in getCommandsMap. receiveCommand switches on the id. It either calls the view's
 * lifecycle methods or turns the argument array into markers, lines or JSON strings for helper
 * objects. ON_CREATE with mapType "1" attaches a car monitor helper and a track helper to the view
 * under two keys, and later commands fetch them through the two extension functions. Results
 * return to JS as events that carry JSON: zoom changes, tapped places and location fixes.
 */
package com.pellelix.widget

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.poisearch.PoiResult
import com.welnomex.MainActivity
import com.pellelix.R
import com.pellelix.consts.PermissionGroup
import com.pellelix.entity.CarMonitorData
import com.pellelix.entity.CarMonitorTotalData
import com.quatavio.base.ext.GsonUtils
import com.quatavio.base.ext.toJson
import com.quatavio.base.utils.PermissionManger
import com.quatavio.utils.ReactEventUtil
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.quatavio.base.lifecycle.KtxActivityManger
import com.altelin.maplib.MapManager
import com.altelin.maplib.api.LocationListener
import com.altelin.maplib.entity.LatLon
import com.altelin.maplib.entity.Location
import com.altelin.maplib.entity.Marker
import com.altelin.maplib.widget.MapView
import com.dalrerix.fastlib.utils.CollectionsUtils
import com.dalrerix.fastlib.utils.JsonUtil
import com.dalrerix.fastlib.utils.NumberUtils
import com.dalrerix.fastlib.utils.ResUtils
import pub.devrel.easypermissions.EasyPermissions

/**
 * One manager instance can create several views, but location callbacks only ever reach mMapView,
 * the view created last.
 */
class MapViewManager : SimpleViewManager<MapView>(), LocationListener {


    /**
     * Holds the view most recently returned by createViewInstance. Location results draw on this
     * view. DRAW_OVERLAY, DRAW_OVERLAY_TOTAL, DRAW_LINE and SET_CENTER draw on the command's
     * root.
     */
    private var mMapView: MapView? = null
    /**
     * Key under which ON_CREATE stores the MapCarMonitorUtils on the view and
     * getMapCarMonitorUtils reads it back; ON_DESTROY removes it under the same key.
     */
    private var MONITOR_KEY: String? = "MONITOR_KEY"
    /**
     * Key for the MapTrackUtils, stored, read and removed the same way as MONITOR_KEY.
     */
    private var TRACK_KEY: String? = "TRACK_KEY"
    /**
     * JS finds this component by this name.
     */
    override fun getName(): String = "MapView"

    /**
     * Each new view reports its zoom level and centre to JS as a MAP_ZOOM_LEVEL event, and each
     * call also replaces mMapView.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): MapView {
        mMapView = MapView(reactContext)
        mMapView!!.setZoomLevelListener { zoomLevel, latitude, longitude ->

            val map = HashMap<String, Any>()
            map["zoomLevel"] = zoomLevel
            map["latitude"] = latitude
            map["longitude"] = longitude
            // The three values are sent as one JSON string, not as a native map, so JS has to
            // parse the payload.
            ReactEventUtil.sendEvent(reactContext, "MAP_ZOOM_LEVEL", JsonUtil.toJson(map));

        }
        return mMapView!!
    }

    /**
     * JS sends these exact strings: the first nine in camel case and the rest as constant names.
     * Adding a command takes an entry here, an id in the companion and a branch in receiveCommand.
     */
    override fun getCommandsMap(): MutableMap<String, Int> {

        return mutableMapOf(
                "onCreate" to ON_CREATE,
                "onResume" to ON_RESUME,
                "onPause" to ON_PAUSE,
                "onDestroy" to ON_DESTROY,
                "startLocation" to START_LOCATION,
                "drawOverlay" to DRAW_OVERLAY,
                "drawLine" to DRAW_LINE,
                "drawOverlayTotal" to DRAW_OVERLAY_TOTAL,
                "setCenter" to SET_CENTER,
                "DRAW_LINE_AND_CAR_MOVE" to DRAW_LINE_AND_CAR_MOVE,
                "SET_CAR_MOVE_PROGRESS" to SET_CAR_MOVE_PROGRESS,
                "SET_CAR_RESUME_MOVE" to SET_CAR_RESUME_MOVE,
                "SET_TRACK_MARKERS" to SET_TRACK_MARKERS,
                "TRACK_PAUSE_CAR" to TRACK_PAUSE_CAR,
                "TRACK_RESUME_CAR" to TRACK_RESUME_CAR,
                "DRAW_MONITOR_MARKER" to DRAW_MONITOR_MARKER,
                "DRAW_MONITOR_MARKER_TOTAL" to DRAW_MONITOR_MARKER_TOTAL,
                "MAP_CLEAR_DRAW" to MAP_CLEAR_DRAW
        )
    }

    /**
     * The string is passed unchanged to ResUtils.getDrawable, which decides how a name maps to an
     * image.
     */
    @ReactProp(name = "locationIcon")
    fun locationIcon(mapView: MapView, locationIcon: String?) {
        mapView.setLocationIcon(ResUtils.getDrawable(locationIcon))
    }

    /**
     * Only true installs the listener; false returns at once and leaves any listener already
     * installed in place.
     */
    @ReactProp(name = "isTapPosition")
    fun isTapPostion(mapView: MapView, isTapPosition: Boolean) {
        if (!isTapPosition) {
            return
        }
        // On each tap, every POI in the search result becomes a flat map, and the list is sent as
        // a MAP_TAP_POSITION event.
        mapView.setMapTapPostion(object : MapView.OnMapTapPositionListener {
            override fun onMapTapPostion(poiResult: PoiResult?, latLng: LatLng) {
                val list = mutableListOf<HashMap<String, Any>>()

                // A null result or null POI list gives an empty loop, so the event is still sent
                // with an empty list.
                val pois = poiResult?.pois.orEmpty()
                for (item in pois) {
                    val map = HashMap<String, Any>()
                    map["adCode"] = item.adCode
                    map["businessArea"] = item.businessArea
                    map["area"] = item.adName
                    map["direction"] = item.direction
                    // Coordinates are turned into strings by concatenation, so JS receives "39.9"
                    // rather than 39.9; the other fields keep the types the POI item returns.
                    map["latitude"] = "" + item.latLonPoint.latitude
                    map["longitude"] = "" + item.latLonPoint.longitude
                    map["city"] = item.cityName
                    map["cityCode"] = item.cityCode
                    map["province"] = item.provinceName
                    map["provinceCode"] = item.provinceCode
                    map["indoorData"] = item.indoorData.floorName
                    map["street"] = item.snippet
                    map["name"] = item.title
                    list.add(map)
                }

                // The safe cast passes null when the view's context is not a ReactContext; what
                // sendEvent does then is up to ReactEventUtil.
                ReactEventUtil.sendEvent(mapView.context as? ReactContext, "MAP_TAP_POSITION", list.toJson());
            }

        })
    }

    /**
     * Each branch reads its input from args.toArrayList(); an id that no branch matches does
     * nothing after the super call.
     */
    override fun receiveCommand(root: MapView, commandId: Int, args: ReadableArray?) {
        super.receiveCommand(root, commandId, args)
        Log.i(TAG, "receiveCommand:$commandId")
        when (commandId) {
            ON_CREATE -> {
                // Registers this manager with the shared MapManager, so onReceiveLocation starts
                // recentring mMapView.
                MapManager.getInstance().addLocationListener(this)
                root.onCreate(null)
                // With no arguments, no helpers are attached, so later track and monitor commands
                // find nothing and do nothing.
                if (args == null) {
                    return
                }

                // The first argument is a map whose values are strings; zoomLevel and mapType go
                // through toFloat and toInt, which throw NumberFormatException on text that is not
                // a number.
                val map: Map<String, String?> = args?.toArrayList()?.get(0) as Map<String, String?>
                // Default zoom, used when zoomLevel is absent and the branch below still sets the
                // zoom.
                var zoomLevel = 18.0f

                map["zoomLevel"]?.let {
                    zoomLevel = it.toFloat()

                }

                // Without mapType the branch ends here, so a given zoomLevel is not applied
                // either.
                val mapType: String = map["mapType"] ?: return
                // Both helpers wrap the view's inner map. For type 1, zoom is set only when
                // zoomLevel was sent. Any other type always sets it, so {"mapType":"0"} alone
                // gives zoom 18.
                if (mapType.toInt() == 1) {
                    root.addOtherObject(MONITOR_KEY, MapCarMonitorUtils(root.mMapView))

                    root.addOtherObject(TRACK_KEY, MapTrackUtils(root.mMapView))


                    if (map["zoomLevel"] == null) {
                        return
                    }
                    root.setZoomLevel(zoomLevel)
                } else {
                    root.setZoomLevel(zoomLevel)
                }

            }
            ON_RESUME -> {
                root.onResume()
            }
            ON_PAUSE -> root.onPause()
            // Both helpers are destroyed and unregistered before the view itself is destroyed, so
            // track and monitor commands on this view do nothing afterwards.
            ON_DESTROY -> {


                root.getMapTrackUtils()?.destory()
                root.getMapCarMonitorUtils()?.destory()
                root.removetherObject(MONITOR_KEY)
                root.removetherObject(TRACK_KEY)
                root.onDestroy()
            }
            START_LOCATION -> startLocation()
            DRAW_OVERLAY -> {
                if (args == null) {
                    return
                }
                // objects[0] is a header with "icon", and objects[1] holds "list", a list of {lat,
                // lon} maps. A missing list, lat or lon throws at the !!.
                val objects = args.toArrayList()
                val head = objects[0]
                val map: Map<String, String> = head as Map<String, String>
                val result = objects[1]
                val data: Map<String, List<Map<String, Double>>> = result as Map<String, List<Map<String, Double>>>
                val icon = ResUtils.getDrawable(map.get("icon"))
                val list = ArrayList<Marker>()
                val locationData = data.get("list")!!
                for (mapMarkerItem in locationData) {
                    val lat = mapMarkerItem.get("lat")!!
                    val lon = mapMarkerItem.get("lon")!!
                    // Every marker in this batch uses the same icon.
                    list.add(Marker(lat, lon, icon))
                }
                // An empty list returns before addMarker, so nothing is drawn.
                if (CollectionsUtils.isEmpty(list)) {
                    return
                }
                root.addMarker(list, icon, icon)
            }
            DRAW_OVERLAY_TOTAL -> {
                if (args == null) {
                    return
                }
                // The only argument holds "list" with lat, lon and num per point. num becomes the
                // label shown in each info window.
                val objects = args.toArrayList()
                val result = objects[0]
                val data: Map<String, List<Map<String, Double>>> = result as Map<String, List<Map<String, Double>>>
                val list = ArrayList<Marker>()
                val locationData = data.get("list")!!
                for (mapMarkerItem in locationData) {
                    val lat = mapMarkerItem.get("lat")!!
                    val lon = mapMarkerItem.get("lon")!!
                    val num = mapMarkerItem["num"]

                    // num arrives as a Double and is turned into a string for NumberUtils.intOf.
                    // The result is turned back into a string and stored as the marker's data, and
                    // the info window casts it back to String.
                    list.add(Marker(lat, lon, R.drawable.default_img_icon, "" + NumberUtils.intOf("" + num)))
                }
                if (CollectionsUtils.isEmpty(list)) {
                    return
                }
                // The callback inflates one info-window view per marker and writes that marker's
                // label into tv_tag; position indexes the list built above.
                root.addInfoWindow(list) { position ->
                    val view = LayoutInflater.from(root.context)
                            .inflate(R.layout.item_map_info_window, null)
                    val tv_tag = view.findViewById<TextView>(R.id.tv_tag)
                    val marker = list.get(position)
                    tv_tag.text = marker.data as String
                    view

                }
            }
            DRAW_LINE -> {
                if (args == null) {
                    return
                }

                // The points form one polyline, drawn only when at least one point was sent.
                val objects = args.toArrayList()
                val result = objects[0]
                val data: Map<String, List<Map<String, Double>>> = result as Map<String, List<Map<String, Double>>>
                val list = ArrayList<LatLon>()
                val locationData = data.get("list")!!
                for (mapMarkerItem in locationData) {
                    val lat = mapMarkerItem.get("lat")!!
                    val lon = mapMarkerItem.get("lon")!!
                    list.add(LatLon(lat, lon))
                }
                if (CollectionsUtils.isEmpty(list)) {
                    return
                }
                // Width and colour are fixed here, so JS cannot change them for this command.
                root.drawLine(list, 25f, -0xa85a01)
            }
            SET_CENTER -> {
                if (args == null) {
                    return
                }
                val objects = args.toArrayList()
                val head = objects[0]
                val map: Map<String, Double> = head as Map<String, Double>
                // Both lat and lon are required, because a missing key throws at the !!.
                root.setCenterPoint(map["lat"]!!, map["lon"]!!)
            }
            DRAW_LINE_AND_CAR_MOVE -> {
                if (args == null) {
                    return
                }
                // Style values are set on the track helper before the data is passed on. Each one
                // is optional and keeps its previous value when absent.
                val map: Map<String, Any> = args.toArrayList()?.get(0) as Map<String, Any>

                map["lineColor"]?.let {
                    // Color.parseColor needs a string such as "#FF0000" and throws
                    // IllegalArgumentException on anything it cannot parse.
                    root.getMapTrackUtils()?.lineCorlor = Color.parseColor(it.toString())
                }
                map["lineWidth"]?.let {
                    // A number from JS, such as 8.0, goes through "8.0" to 8.0f.
                    root.getMapTrackUtils()?.lineWidth = it.toString().toFloat()
                }

                map["timeRate"]?.let {
                    root.getMapTrackUtils()?.timeRate = it.toString().toFloat()
                }
                // Without trackData the helper receives an empty string, not null.
                var data: String? = ""
                if (map.containsKey("trackData")) {
                    data = map["trackData"]?.toJson()
                }
                // The other fields are serialised back to JSON strings for the helper. A missing
                // carIndex gives null, TextUtils.isEmpty is then true, and only the track data is
                // set.
                val carIndex = map["carIndex"]?.toJson()
                var startLoc = map["startLocation"]?.toJson()
                var endLoc = map["endLocation"]?.toJson()
                var popWindowHeight = map["popWindowHeight"]?.toJson()

                if (TextUtils.isEmpty(carIndex)) {
                    root.getMapTrackUtils()?.setTrackData(data)

                } else {
                    root.getMapTrackUtils()?.setTrackDataAndCarIndex(data, carIndex, startLoc, endLoc, popWindowHeight)
                }

            }
            SET_CAR_MOVE_PROGRESS -> {
                // progress must be a numeric string, because it goes through toFloat.
                val map: Map<String, String> = args?.toArrayList()?.get(0) as Map<String, String>
                map["progress"]?.let { root.getMapTrackUtils()?.dragCarProgress(it.toFloat()) }
            }
            SET_CAR_RESUME_MOVE -> {
                val map: Map<String, String> = args?.toArrayList()?.get(0) as Map<String, String>
                // A missing or empty progress resumes from the helper's current progress;
                // otherwise the car starts from the given value.
                val progress = map["progress"]
                if (progress.isNullOrEmpty()) {
                    root.getMapTrackUtils()?.let {
                        val progress1 = it.progress
                        root.getMapTrackUtils()?.startCarTrack(progress1)
                    }
                } else {
                    root.getMapTrackUtils()?.startCarTrack(progress.toFloat())
                }

            }
            SET_TRACK_MARKERS -> {
                // trackMarkers is passed to the helper as a JSON string without being parsed here.
                val map: Map<String, Any> = args?.toArrayList()?.get(0) as Map<String, Any>
                val monitorMarkers = map["trackMarkers"]
                monitorMarkers?.let {

                    val json = monitorMarkers.toJson()
                    // This return leaves receiveCommand entirely, not just the let block.
                    if (json == null) {
                        return
                    }
                    root.getMapTrackUtils()?.setPointMarkers(json)
                }
            }
            // Pause and resume go straight to the track helper and do nothing when it is absent.
            TRACK_PAUSE_CAR -> {
                root.getMapTrackUtils()?.pauseCarMove()
            }
            TRACK_RESUME_CAR -> {
                root.getMapTrackUtils()?.resumeCarMove()
            }

            DRAW_MONITOR_MARKER -> {
                // monitorMarkers must serialise to a JSON array, and each element is parsed into a
                // CarMonitorData. A failure is caught and printed, and markers parsed before it
                // are still passed on, so a bad element at index 2 leaves two markers.
                val map: Map<String, Any> = args?.toArrayList()?.get(0) as Map<String, Any>
                val monitorMarkers = map["monitorMarkers"]
                monitorMarkers?.let {
                    val json = monitorMarkers.toJson()
                    if (json == null) {
                        return
                    }
                    root.getMapCarMonitorUtils()?.let { monitorUtils ->
                        val list = ArrayList<CarMonitorData>()
                        try {
                            // JSON that is not an array throws inside the try, so setCarMarker
                            // then gets an empty list.
                            val jsonArray = JsonParser().parse(json).asJsonArray
                            for (element in jsonArray) {
                                list.add(GsonUtils.gson.fromJson(element, CarMonitorData::class.java))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        monitorUtils.setCarMarker(list)
                    }

                }
            }
            // Same flow as DRAW_MONITOR_MARKER, but the elements are parsed as
            // CarMonitorTotalData.
            DRAW_MONITOR_MARKER_TOTAL -> {
                val map: Map<String, Any> = args?.toArrayList()?.get(0) as Map<String, Any>
                val monitorMarkers = map["monitorMarkers"]
                monitorMarkers?.let {
                    val json = monitorMarkers.toJson()
                    if (json == null) {
                        return
                    }
                    root.getMapCarMonitorUtils()?.let { monitorUtils ->
                        val list = ArrayList<CarMonitorTotalData>()
                        try {
                            val jsonArray = JsonParser().parse(json).asJsonArray
                            for (element in jsonArray) {
                                list.add(GsonUtils.gson.fromJson(element, CarMonitorTotalData::class.java))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        monitorUtils.setCarMarker(list)
                    }

                }

            }

            // Only the track helper is cleared; this command leaves monitor markers and the other
            // overlays alone.
            MAP_CLEAR_DRAW -> {

                root.getMapTrackUtils()?.clearMap()
            }
        }
    }

    /**
     * 开始定位
     */
    fun startLocation() {
        val mainActivity = KtxActivityManger.getActivity(MainActivity::class.java) as MainActivity
        if (EasyPermissions.hasPermissions(mainActivity, *PermissionGroup.LOCATION)) {
            MapManager.getInstance().startLocation()
        } else {
            // Without the location permission, only a request is made here, so location does not
            // start during this call.
            PermissionManger.requestPermission(107, PermissionGroup.LOCATION)
        }
    }

    /**
     * Each fix recentres mMapView and is sent as a LOCATION_RESULT event, serialised by a new Gson
     * instance.
     */
    override fun onReceiveLocation(location: Location) {
        mMapView!!.setCenterPoint(location)
        ReactEventUtil.sendEvent(mMapView!!.context as? ReactContext, "LOCATION_RESULT", Gson().toJson(location))
    }

    /**
     * Returns null when ON_CREATE attached no helper or ON_DESTROY removed it, which is why every
     * caller uses ?. on the result.
     */
    fun MapView.getMapCarMonitorUtils(): MapCarMonitorUtils? {
        return this.getOtherObject(MONITOR_KEY) as? MapCarMonitorUtils
    }

    fun MapView.getMapTrackUtils(): MapTrackUtils? {
        return this.getOtherObject(TRACK_KEY) as? MapTrackUtils
    }

    companion object {
        /**
         * Ids 1 to 18 must match the values in getCommandsMap and the branches in receiveCommand.
         */
        protected const val TAG = "MapViewManager"
        private const val MAP_USE_TYPE = 0 // 地图使用类型
        private const val ON_CREATE = 1
        private const val ON_RESUME = 2
        private const val ON_PAUSE = 3
        private const val ON_DESTROY = 4
        private const val START_LOCATION = 5
        private const val DRAW_OVERLAY = 6
        private const val DRAW_LINE = 7
        private const val DRAW_OVERLAY_TOTAL = 8
        private const val SET_CENTER = 9
        private const val DRAW_LINE_AND_CAR_MOVE = 10
        private const val SET_CAR_MOVE_PROGRESS = 11
        private const val SET_CAR_RESUME_MOVE = 12
        private const val SET_TRACK_MARKERS = 13
        private const val TRACK_PAUSE_CAR = 14
        private const val TRACK_RESUME_CAR = 15
        private const val DRAW_MONITOR_MARKER = 16
        private const val DRAW_MONITOR_MARKER_TOTAL = 17
        private const val MAP_CLEAR_DRAW = 18


    }
}
