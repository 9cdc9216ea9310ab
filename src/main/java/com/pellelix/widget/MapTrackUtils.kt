/*
 * Draws a recorded vehicle track on an AMap MapView and replays it with a moving car marker,
 * reporting playback progress to the React Native layer. Track JSON is parsed on the IO dispatcher
 * into TrackData entries; the entries with a location become the points list, which drives the
 * solid polyline, the start and end markers and the camera bounds. startCarTrack plays
 * trackPoints, either all of points or the slice left by dragCarProgress, on a SmoothMoveMarker. A
 * Handler timer advances progress in 200 equal steps and sends each value, together with the
 * matching TrackData, as a React event. points and totalTime must be filled by one of the
 * setTrackData methods before playback or dragging starts, and clearMap resets drawing and
 * progress between tracks.
 */
package com.pellelix.widget

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.utils.overlay.SmoothMoveMarker
import com.facebook.react.bridge.ReactContext
import com.pellelix.R
import com.pellelix.entity.CarMonitorData
import com.quatavio.base.Ktx
import com.quatavio.base.ext.GsonUtils
import com.quatavio.utils.ReactEventUtil
import com.google.gson.JsonParser
import com.orhanobut.logger.Logger
import com.lorrera.entity.TrackData
import com.lorrera.entity.TrackPointData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 地图轨迹代理
 */
class MapTrackUtils(mapView: MapView?) {

    val TAG = "MapTrackUtils"
    /**
     * Entries parsed by setPointMarkers, including those without a location; none of them are
     * drawn when the location is missing.
     */
    var pointsData: List<TrackPointData>? = null
    /**
     * Every parsed track entry, including those with no location; notifyRnPointData filters out
     * the entries without a location before it matches an entry to the marker's position.
     */
    var trackData: List<TrackData>? = null

    /**
     * Coordinates of the located track entries in order, with the start location inserted at index
     * 0 when setTrackDataAndCarIndex receives one.
     */
    var points: MutableList<LatLng> = mutableListOf()
    /**
     * The points the car marker is replaying: all of points, or the remaining slice from
     * dragCarProgress. It is refilled only when empty.
     */
    var trackPoints: MutableList<LatLng> = mutableListOf()
    /**
     * Set only when a bounds builder yields a result; calling setMapshowBounds before the first
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var latLngBounds: LatLngBounds

    var mMovePolyline: Polyline? = null
    var mRemainPolyline: Polyline? = null
    var smoothMarker: SmoothMoveMarker? = null
    /**
     * Seconds of playback per track point, used by calculateTime.
     */
    var timeRate = .03f //所占权重
    /**
     * Seconds between timer ticks, recomputed by calculateTime so that 200 ticks span totalTime.
     */
    var singleTime = 1f //单次间隔时间  秒
    var mapView: MapView? = mapView

    var lineCorlor =
        Ktx.app.resources.getColor(R.color.color_2CBD26)
    var lineWidth = 0f
    /**
     * Whole-track playback length in seconds, passed to the marker scaled by the remaining
     * progress.
     */
    var totalTime = 0
    /**
     * Playback fraction from 0 to 1, advanced by the timer and set by startCarTrack and
     * dragCarProgress.
     */
    var progress = 0f

    /**
     * Only the pause markers from setPointMarkers, kept so that clearMap can destroy them one by
     * one.
     */
    var pointMarkers = mutableListOf<Marker>()

    init {
        lineWidth = 10f
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * ticks run on that thread; message 0 is the only tick type.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 0) {
                // A step of 0.005 means 200 ticks take progress from 0 to 1, which is why
                // calculateTime divides totalTime by 200.
                progress += 0.005f
                notifyRnPointData(progress)
                // This check runs after the notification. Once progress reaches 1, it is pinned
                // there and no further tick is queued, so resumeCarMove will not restart a
                // finished playback.
                if (progress >= 1) {
                    progress = 1f
                    removeMessages(0)
                    return
                }
                sendEmptyMessageDelayed(0, (singleTime * 1000).toLong())
            }
        }
    }

    /**
     * 通知rn层，前端页面展示
     */
    private fun notifyRnPointData(progress: Float) {
        try {
            // The marker's index counts along trackPoints, which ends where points and the entries
            // with a location end, so counting back from the end picks the TrackData entry (none for
            // an inserted start point). Any failure in the lookup or the send is caught here, so the
            // timer tick that called this still reschedules.
            val index = smoothMarker?.index
            var trackData: TrackData? = null
            val located = this.trackData?.filter { it.location != null }
            if (index != null && located != null) {
                // Example: with 10 located entries and a 4-point slice left after a drag, marker
                // index 1 maps to entry 1 + 10 - 4 = 7. With an inserted start point, trackPoints
                // has 11 points, and index 0 maps to -1, for which getOrNull gives null.
                trackData = located.getOrNull(index + located.size - trackPoints.size)
            }

            // The event payload is a JSON string holding progress and, when an entry matched, that
            // entry serialized as a JSON string.
            val map = mutableMapOf<String, Any?>()

            map.put("progress", progress)
            if (trackData != null) {
                GsonUtils.toJson(trackData)?.let { map.put("data", it) }
            }
            Log.i(TAG, "notifyRnPointData: ${GsonUtils.toJson(map)}")
            ReactEventUtil.sendEvent(mapView?.context as? ReactContext, "MAP_TRACK_CAR_PROGRESS", GsonUtils.toJson(map))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * 设置轨迹数据
     */
    fun setTrackData(json: String?) {

        if (json == null) return
        // Parsing runs on IO; all map drawing continues on Main after withContext returns.
        GlobalScope.launch(Dispatchers.Main) {

            var bounds = LatLngBounds.builder()
            val newPoints = mutableListOf<LatLng>()
            withContext(Dispatchers.IO) {

                var list = mutableListOf<TrackData>()
                // If one element fails to parse, the entries read before it are kept and the rest
                // are dropped; an input that is not an array gives an empty list.
                try {
                    for (item in JsonParser().parse(json).asJsonArray) {
                        list.add(GsonUtils.gson.fromJson(item, TrackData::class.java))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                trackData = list

                Log.i(TAG, "setTrackData: 解析了数据")
                trackData?.forEach {

                    val location = it.location ?: return@forEach
                    val point =
                        LatLng(
                            location.latitude,
                            location.longitude
                        )
                    newPoints.add(point)
                    bounds.include(point) //范围  自动定位中心
                }
            }
            // This path does not call clearMap or clear trackPoints, so the overlays of an earlier
            // track stay, and startCarTrack replays any slice left from before.
            points.clear()
            points.addAll(newPoints)

            // calculateTime must run before startCarTrack, because the marker's duration comes
            // from totalTime.
            calculateTime()
            trackLine()
            // build() gives null for a track with no located point; the last bounds then stay.
            bounds.build()?.let { latLngBounds = it }
            if (points.isNotEmpty()) {
                setStartMater(points[0])
                setEndMater(points[points.size - 1])
                setMapshowBounds()
            }
            // The car marker is created and loaded with the track but stays parked, and no timer
            // tick is queued.
            startCarTrack(isMove = false)
            setTrackMarkerClick()

        }
    }


    fun setTrackDataAndCarIndex(
        json: String?,
        carIndex: String?,
        startLocation: String?,
        endLocaiont: String?,
        popWindowHeight: String?
    ) {
        // The map, markers, progress and trackPoints are reset even when json is null, which
        // leaves an empty map.
        clearMap()
        if (json == null) return
        GlobalScope.launch(Dispatchers.Main) {

            var bounds = LatLngBounds.builder()
            val newPoints = mutableListOf<LatLng>()
            withContext(Dispatchers.IO) {
                var list = mutableListOf<TrackData>()
                try {
                    for (item in JsonParser().parse(json).asJsonArray) {
                        list.add(GsonUtils.gson.fromJson(item, TrackData::class.java))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                trackData = list

                Log.i(TAG, "setTrackData: 解析了数据")
                trackData?.forEach {

                    val location = it.location ?: return@forEach
                    val point =
                        LatLng(
                            location.latitude,
                            location.longitude
                        )
                    newPoints.add(point)
                    bounds.include(point) //范围  自动定位中心
                }
            }
            points.clear()
            points.addAll(newPoints)


            // startLocation is a JSON array read as [longitude, latitude]: "[116.4, 39.9]" becomes
            // LatLng(39.9, 116.4).
            var startData: MutableList<Double>? = null
            startLocation?.let {
                val list = mutableListOf<Double>()
                try {
                    for (item in JsonParser().parse(it).asJsonArray) {
                        list.add(GsonUtils.gson.fromJson(item, Double::class.java))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                startData = list
            }
            // Fewer than two numbers, or a parse failure, means no start marker is drawn and no
            // point is inserted.
            startData?.takeIf { it.size >= 2 }?.let {
                val lat = it[1]
                val longit = it[0]
                var latlog = LatLng(lat, longit)
                bounds.include(latlog)
                setStartMater(latlog)
                // The start location becomes part of points, so the solid line, the playback and
                // the timing all begin there.
                points.add(0, latlog)
            }
            // The line is drawn before the end location is read, so the end point is joined only
            // by the dotted segment from the last track point.
            trackLine()
            var endData: MutableList<Double>? = null
            endLocaiont?.let {
                val list = mutableListOf<Double>()
                try {
                    for (item in JsonParser().parse(it).asJsonArray) {
                        list.add(GsonUtils.gson.fromJson(item, Double::class.java))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                endData = list
            }
            endData?.takeIf { it.size >= 2 }?.let {
                val lat = it[1]
                val longit = it[0]
                var latlog = LatLng(lat, longit)
                bounds.include(latlog)
                // With an empty track and no start location there is no last point, so only the
                // end marker is drawn.
                points.lastOrNull()?.let { trackRemainLine(it, latlog) }
                setEndMater(latlog)
            }
            // The count includes the inserted start point.
            calculateTime()
            // This adds a static car marker at the reported position; no SmoothMoveMarker is
            // created here.
            setCarNowIndex(carIndex)
            // build() gives null when nothing was included (no track point, start or end); the
            // camera then stays where it is.
            bounds.build()?.let {
                this@MapTrackUtils.latLngBounds = it
                // The camera fit keeps the given height clear along the bottom of the view.
                setMapshowBounds(popWindowHeight)
            }
            setTrackMarkerClick()


        }

    }

    fun setTrackMarkerClick() {
        mapView?.apply {
            // The listener replaces any earlier one and returns true to mark each click handled.
            // In this class only setPointMarkers attaches an object, so only pause markers send
            // EVENT_TRACK_MARKER_CLICK.
            this.map?.setOnMarkerClickListener { marker ->
                marker.`object`?.let {
                    ReactEventUtil.sendEvent(context as? ReactContext, "EVENT_TRACK_MARKER_CLICK", GsonUtils.toJson(marker.`object`))
                }
                true
            }
        }
    }

    /**
     * 计算所需时间
     */
    private fun calculateTime() {
        // 0.03 s per point, truncated: 1000 points give totalTime 30 and singleTime 30 / 200 =
        // 0.15 s, so 200 ticks span about the same 30 s as the marker. Fewer than 67 points play
        // for 1 s.
        totalTime = (points.size * timeRate).toInt().coerceAtLeast(1)
        val segmentSize = 200f
        singleTime = totalTime / segmentSize
        Log.i(TAG, "单次时间" + singleTime)
    }

    /**
     * 设置空  画线
     */
    fun trackLine() {

        // Each call adds a new polyline, and an earlier one stays on the map until clearMap.
        mMovePolyline = mapView?.map?.addPolyline(
            PolylineOptions().width(lineWidth)
                .color(lineCorlor)
        )
        mMovePolyline?.setPoints(points)
    }

    /**
     * 轨迹剩余
     */
    fun trackRemainLine(last: LatLng, now: LatLng) {
        // A dashed line at half the main width, between exactly two points.
        mRemainPolyline = mapView?.map?.addPolyline(
            PolylineOptions().width(lineWidth * .5f).setDottedLine(true)
                .color(lineCorlor)
        )
        mRemainPolyline?.setPoints(mutableListOf<LatLng>(last, now))
    }

    /**
     * 设置地图bounds  显示范围
     */
    fun setMapshowBounds(popWindowHeight: String? = null) {

        Logger.i("setMapshowBounds-----${popWindowHeight}")

        // Without a height, padding of 40dp is applied on all sides; at a density of 3 this is 120
        // px.
        if (popWindowHeight == null) {

            mapView?.map?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    latLngBounds,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40f,
                        Resources.getSystem().getDisplayMetrics()
                    ).toInt()
                )
            )
        } else {
            // Left, right and top get 40dp. popWindowHeight is parsed as a number and passed
            // unscaled as the bottom padding, so "320.5" gives 320; a non-numeric string throws
            // NumberFormatException.
            mapView?.map?.animateCamera(
                CameraUpdateFactory.newLatLngBoundsRect(
                    latLngBounds,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40f,
                        Resources.getSystem().getDisplayMetrics()
                    ).toInt(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40f,
                        Resources.getSystem().getDisplayMetrics()
                    ).toInt(),
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        40f,
                        Resources.getSystem().getDisplayMetrics()
                    ).toInt(),
                    popWindowHeight.toDouble().toInt()
                )
            )
        }
    }


    /**
     * 拖拽进度 移动位置
     */
    fun dragCarProgress(pro: Float) {

        // With no track loaded, dragging changes nothing, not even progress.
        if (!points.isNotEmpty())
            return

        progress = if (pro >= 1f) {
            .99f
        } else
            pro
        trackPoints.clear()
        // progress is capped at 0.99, so the start index stays below points.size. With 100 points
        // and progress 0.5 this is subList(50, 100); the end index is exclusive, so the slice runs
        // through the last point.
        trackPoints.addAll(points.subList((points.size * progress).toInt(), points.size))
        // The camera pans to the first point of the slice.
        if (trackPoints.size == 0) return

        smoothMarker?.stopMove()
        //位置定位到当前位置
        smoothMarker?.setPosition(trackPoints[0])
        smoothMarker?.setPoints(trackPoints)
        // Example: a totalTime of 30 at progress 0.5 gives 15 seconds for the remaining slice.
        smoothMarker?.setTotalDuration((totalTime * (1 - progress)).toInt())
        // The marker is stopped and repositioned but not restarted; a later resume or
        // startCarTrack plays only this remaining slice.
        mapView?.map?.animateCamera(
            CameraUpdateFactory.newLatLng(
                trackPoints[0]
            )
        )
        // progress keeps the dragged value, so a later resume continues counting ticks from there.
        stopTiming()
    }


    /**
     * 动画开始对应的  跟随车对应移动 也表示轨迹正在播放
     * @param pro  播放位置
     * @param isMove  是否为播放有动画
     */
    fun startCarTrack(pro: Float = 0f, isMove: Boolean = true) {

        progress = if (pro >= 1f) {
            .99f
        } else
            pro

        // The first call, and the first call after clearMap or destory, builds the marker; later
        // calls reuse it.
        if (smoothMarker == null) {
            smoothMarker?.removeMarker();
            smoothMarker = null
            smoothMarker = mapView?.let { SmoothMoveMarker(it.map) }
            smoothMarker?.setDescriptor(
                BitmapDescriptorFactory.fromResource(R.mipmap.ic_tour_record_car)
            );
        }
        // A slice left by dragCarProgress is kept; otherwise the whole track is loaded.
        if (trackPoints.isEmpty())
            trackPoints.addAll(points)
        smoothMarker?.setPoints(trackPoints);
        // Example: a totalTime of 30 with pro 0.25 gives 22 seconds, because toInt truncates 22.5.
        smoothMarker?.setTotalDuration((totalTime * (1 - progress)).toInt())

        // The camera follows the car on every movement step.
        smoothMarker?.setMoveListener {
            mapView?.map?.animateCamera(CameraUpdateFactory.newLatLng(smoothMarker!!.position))
        }
        // The marker animation and the progress timer start together but run independently; they
        // only share the same overall span.
        if (isMove) {
            smoothMarker?.startSmoothMove();
            setMoveTiming()
        } else {
            stopTiming()
            smoothMarker?.stopMove()
        }
    }

    /**
     * 结束计时
     */
    private fun stopTiming() {
        handler.removeMessages(0)
    }

    /**
     * 设置移动效果
     */
    private fun setMoveTiming() {

        // The first tick arrives after one interval, not immediately.
        handler.sendEmptyMessageDelayed(0, (singleTime * 1000).toLong())
    }

    /**
     * 起点标记
     */
    fun setStartMater(latLng: LatLng) {

        // Start, end and car markers are not kept in any list; only map.clear in clearMap removes
        // them.
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.draggable(false)//Marker不可拖动
        markerOption.icon(
            BitmapDescriptorFactory
                .fromBitmap(
                    BitmapFactory.decodeResource(
                        Ktx.app.resources,
                        R.mipmap.imgv_map_track_start
                    )
                )
        )
        markerOption.setFlat(false);// marker不平贴地图
        mapView?.map?.addMarker(markerOption)
    }

    /**
     * 结束marker 标记
     */
    fun setEndMater(latLng: LatLng) {
        val markerOption = MarkerOptions()
        markerOption.position(latLng)
        markerOption.draggable(false)//Marker不可拖动
        markerOption.icon(
            BitmapDescriptorFactory
                .fromBitmap(
                    BitmapFactory.decodeResource(
                        Ktx.app.resources,
                        R.mipmap.imgv_map_track_stop
                    )
                )
        )
        markerOption.setFlat(false);// marker不平贴地图
        mapView?.map?.addMarker(markerOption)
    }

    /**
     * 中间各个点标记
     */
    fun setPointMarkers(json: String?) {

        // Earlier pause markers are not removed, so repeated calls add more markers.
        if (json == null) return

        var list = mutableListOf<TrackPointData>()
        try {
            for (item in JsonParser().parse(json).asJsonArray) {
                list.add(GsonUtils.gson.fromJson(item, TrackPointData::class.java))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pointsData = list

        pointsData?.forEach {

            val location = it.location ?: return@forEach
            val markerOption = MarkerOptions()
            val point =
                LatLng(
                    location.latitude,
                    location.longitude
                )
            markerOption.position(point)
            markerOption.draggable(false)//Marker不可拖动
            markerOption.icon(
                BitmapDescriptorFactory
                    .fromBitmap(
                        BitmapFactory.decodeResource(
                            Ktx.app.resources,
                            R.mipmap.imgv_marker_track_pause
                        )
                    )
            )
            markerOption.setFlat(false);// marker不平贴地图
            val item = mapView?.map?.addMarker(markerOption)
            // The click listener sends this TrackPointData as JSON when the marker is tapped.
            item?.`object` = it
            item ?: return@forEach

            pointMarkers.add(item)
        }
    }

    /**
     * 暂停汽车移动
     */
    fun pauseCarMove() {
        // progress and the marker position are kept, so resumeCarMove continues from here.
        smoothMarker?.stopMove()
        stopTiming()
    }

    /**
     * 恢复汽车移动
     */
    fun resumeCarMove() {
        if (progress >= 1)
            return
        // With no marker yet, playback starts through startCarTrack with its default pro of 0,
        // which resets progress.
        if (smoothMarker == null) {
            startCarTrack()
        } else {
            smoothMarker?.startSmoothMove()
            setMoveTiming()
        }
    }

    /**
     * 清除所有数据
     */
    fun clearMap() {

        // After destory has set mapView to null, this does nothing.
        mapView?.let {
            pointMarkers.forEach {
                it.destroy()
            }
            pointMarkers.clear()
            smoothMarker?.destroy()
            smoothMarker = null
            mMovePolyline?.remove()
            mMovePolyline = null
            trackPoints.clear()
            // This also removes the overlays that are not tracked in fields: the start, end and
            // car markers and the dotted remain line.
            it.map.clear()
            stopTiming()
            progress = 0f
        }
    }


    fun setCarNowIndex(carData: String?) {


        // A null or malformed carData draws no car marker.
        val data = if (carData == null) null else try {
            GsonUtils.gson.fromJson(carData, CarMonitorData::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        data?.let {
            val markerOption = MarkerOptions()

            val location = it.location
            val point = location?.let { loc ->
                LatLng(
                    loc.latitude,
                    loc.longitude
                )
            }
            markerOption.position(point)
            markerOption.draggable(false)//Marker不可拖动

            // The marker is rotated by the reported direction.
            markerOption.rotateAngle(data.direction)

            markerOption.icon(
                BitmapDescriptorFactory.fromResource(R.mipmap.ic_tour_record_car)
            )
            markerOption.setFlat(false);// marker不平贴地图
            mapView?.map?.addMarker(markerOption)
        }
    }


    fun destory() {

        // Pending ticks are dropped, the car marker is stopped and destroyed, and with mapView
        // null later map calls do nothing.
        handler.removeMessages(0)
        smoothMarker?.stopMove()
        smoothMarker?.destroy()
        smoothMarker = null
        mapView = null;
    }
}
