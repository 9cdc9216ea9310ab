/*
 * Wraps the AMap map view in a FrameLayout and layers marker display, click and zoom callbacks,
 * route drawing, and tap-to-pick-location on top. init builds the inner map and registers camera,
 * marker-click and map-click listeners that forward to listener fields set later, so setters may
 * be called at any time. addMarker and addInfoWindow replace every marker on the map; they keep
 * mMarkers in the same order as the input list so that click indexes match the caller's list, and
 * they re-add the stored position marker. Tap mode moves a single tap marker and starts a 1000 m
 * nearby POI search for each tap. The host must forward its lifecycle calls to onCreate, onResume,
 * onPause, onSaveInstanceState and onDestroy.
 */
package com.altelin.maplib.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.ydxlm.maplib.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.altelin.maplib.entity.LatLon;
import com.altelin.maplib.entity.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map基础类
 */

public class MapView extends FrameLayout{

    /**
     * Inner map; the host drives it through the lifecycle methods at the bottom of this class.
     */
    public com.amap.api.maps.MapView mMapView;

    private static final String TAG = "MapView";

    private OnMapClickListener mOnMapClickListener;

    //地图上定位图标的bitmap
    private BitmapDescriptor searchBdA;
    //还需要删除内存中已经添加的bitmap，以防导致内存泄露
    private List<BitmapDescriptor> cacheBitmap = new ArrayList<>();
    //定位点的信息
    private MarkerOptions positionOptions;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnZoomLevelListener mZoomLevelListener;
    /**
     * Last reported integer zoom, starting at 0; a change is reported only when the new level
     * differs from it by more than 1.
     */
    private int lastZoom;
    /**
     * Index into mMarkers of the highlighted marker, or -1 for none.
     */
    private int lastClick;
    /**
     * iconN is the normal marker icon resource and iconP the highlighted one; both are set by
     * addMarker and used when a marker is clicked.
     */
    private int iconN;
    private int iconP;
    //一重List维护所有marker
    private List<Marker> mMarkers = new ArrayList<>();

    public Map<String,Object> otherData = new HashMap<>();

    private  boolean isTapType = false; //是否为地图点击类型
    private OnMapTapPositionListener onMapTapPositionListener;
    /**
     * Single marker reused for every tap or location fix; it is created on first use and then only
     * moved.
     */
    private Marker tapMarker; //地图点击的maker

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 地图初始化
     * @param context
     */
    private void init(Context context) {
        // Default position icon; setLocationIcon replaces it.
        searchBdA = BitmapDescriptorFactory.fromResource(R.drawable.map_position_icon);
        mMapView = new com.amap.api.maps.MapView(context);
        mMapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        addView(mMapView);
        mMapView.getMap().setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // The float zoom is truncated, so 12.9 counts as 12.
                int zoom = (int) cameraPosition.zoom;
                if (mZoomLevelListener != null){
                    // With lastZoom at 10, a move to 11.7 gives 11, a difference of 1, and is not
                    // reported; a move to 12 is reported and lastZoom becomes 12.
                    if (Math.abs(zoom - lastZoom) > 1){
                        Log.i("MapView","zoom change:"+zoom);
                        lastZoom = zoom;
                        mZoomLevelListener.onZoomChange(zoom,cameraPosition.target.latitude,cameraPosition.target.longitude);
                    }
                }
            }
        });
        // Location tracking stays off until setMapTapPostion turns it on.
        mMapView.getMap().setMyLocationEnabled(false);
         //marker 点击监听
        mMapView.getMap().setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (mOnMarkerClickListener != null){
                    // A marker not in mMarkers, such as the tap marker or one added by
                    // setCenterPoint, is reported as index -1.
                    mOnMarkerClickListener.onMarkerClick(mMarkers.indexOf(marker));
                }else {
                    // Returning false without a listener leaves the click to the map's default
                    // handling and skips the highlight logic.
                    return false;
                }
                //重置旧点击的marker的图标
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(iconN);
                cacheBitmap.add(bitmap);
                // The range check covers lastClick being -1 and a stale index from a longer
                // earlier list.
                if (lastClick >= 0 && lastClick < mMarkers.size()){
                    mMarkers.get(lastClick).setIcon(bitmap);
                }

                // A marker outside mMarkers sets lastClick to -1, so the next click restores no
                // icon.
                lastClick = mMarkers.indexOf(marker);
                BitmapDescriptor bitmap2 = BitmapDescriptorFactory.fromResource(iconP);
                cacheBitmap.add(bitmap2);
                marker.setIcon(bitmap2);
                //刷新
                return true;
            }
        });

        //地图事件点击监听注册
        mMapView.getMap().setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                //获取经纬度
                if (mOnMapClickListener != null){
                    mOnMapClickListener.OnMapClick(latLng.latitude,latLng.longitude);
                }
            }
        });

    }

    /**
     * 保存扩展数据
     * @param key str
     * @param env object
     */
    public  void addOtherObject(String key,Object env){
        otherData.put(key,env);
    }

    /**
     * 获取
     * @param key str
     * @return object
     */
    public  Object getOtherObject(String key){
        // Returns null both for a missing key and for a key stored with a null value.
        if (otherData.containsKey(key)){
            return otherData.get(key);
        }else return null;
    }

    /**
     * 移除扩展数据
     * @param key ss
     */
    public void removetherObject(String key){
        if (otherData.containsKey(key)){
            otherData.remove(key);
        }
    }


    /**
     * 定义自己的位置图标
     * @param iconIs
     */
    public void setLocationIcon(int iconIs){
        // Affects only later calls to setCenterPoint(Location); markers already on the map keep
        // their icon.
        searchBdA = BitmapDescriptorFactory.fromResource(iconIs);
    }

    /**
     * 地图点击回调监听
     * @param mOnMapClickListener
     */
    public void setOnMapClickListener(OnMapClickListener mOnMapClickListener) {
        this.mOnMapClickListener = mOnMapClickListener;
    }

    /**
     * 根据latitude,longitude设置地图中心点，不改变缩放等级
     * @param latitude
     * @param longitude
     */
    public void setCenterPoint(double latitude, double longitude){
        Log.i("MapView","setCenterPoint");
        LatLng latLng = new LatLng(latitude,longitude);
        // Animates the camera only; no marker is added here.
        mMapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    /**
     * 根据Location设置地图中心点，不改变缩放等级
     * @param location
     */
    public void setCenterPoint(Location location){
        setCenterPoint(location.getLatitude(),location.getLongitude());
        /**检查需不需要画作在中心点的图标**/
        if (isTapType){
            LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
            addTapMarker(latLng);
        }
        if (searchBdA == null){
            return;
        }
        // Each call adds one more position marker to the map; the earlier ones stay until the next
        // addMarker or addInfoWindow clears the map.
        positionOptions = new MarkerOptions().icon(searchBdA)
                .position(new LatLng(location.getLatitude(),location.getLongitude()));
        mMapView.getMap().addMarker(positionOptions);

    }

    /**
     * 添加标记点
     * @param markers
     */
    public void addMarker(List<com.altelin.maplib.entity.Marker> markers,int iconN,int iconP) {
        Log.i("MapView","addMarker:"+markers.size());
        this.iconN = iconN;
        this.iconP = iconP;
        //清除已经有的资源
        for (BitmapDescriptor bitmap : cacheBitmap){
            bitmap.getBitmap().recycle();
            bitmap.recycle();
        }
        cacheBitmap.clear();
        // Reset before the loop so that a list with no entry using iconP leaves nothing
        // highlighted.
        lastClick = -1;
        ArrayList<MarkerOptions> markerOptions = new ArrayList<>();
        for (com.altelin.maplib.entity.Marker marker : markers){
            // A marker already drawn with the highlight icon becomes the selected one, so the next
            // click restores its normal icon. With equal entries, indexOf gives the first one's
            // index.
            if (marker.getIcon() == iconP){
                lastClick = markers.indexOf(marker);
            }
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(marker.getIcon());
            cacheBitmap.add(bitmap);
            MarkerOptions markerOptions1 = new MarkerOptions().icon(bitmap)
                    .position(new LatLng(marker.getLat(),marker.getLon()));
            markerOptions.add(markerOptions1);
        }
        //处理位置点
        if (positionOptions!=null){
            markerOptions.add(positionOptions);
        }
        // Clearing removes every overlay on the map, including lines from drawLine, before the new
        // batch is added.
        mMapView.getMap().clear();
        mMarkers.clear();
        //批量添加图标
        mMarkers.addAll(mMapView.getMap().addMarkers(markerOptions,false));


    }

    /**
     * 使用infoWindow来替代默认的Icon
     * @param markers
     * @param adapter
     */
    public void addInfoWindow(List<com.altelin.maplib.entity.Marker> markers, MapView.InfoWindowAdapter adapter){
        Log.i("MapView","addInfoWindow:"+markers.size());
        for (BitmapDescriptor bitmap : cacheBitmap){
            if (bitmap != null && bitmap.getBitmap() != null){
                bitmap.getBitmap().recycle();
                bitmap.recycle();

            }

        }
        cacheBitmap.clear();
        lastClick = -1;
        ArrayList<MarkerOptions> markerOptions = new ArrayList<>();
        for (com.altelin.maplib.entity.Marker marker : markers){
            // Each marker's bitmap is a snapshot of the adapter view for its index, taken when
            // this method runs; later changes to that view are not shown.
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(adapter.getView(markers.indexOf(marker)));
            cacheBitmap.add(bitmap);
            final MarkerOptions markerOptions1 = new MarkerOptions().icon(bitmap)
                    .setFlat(false)
                    .position(new LatLng(marker.getLat(), marker.getLon()));
            markerOptions.add(markerOptions1);
        }

       //处理位置点
        if (positionOptions!=null){
            markerOptions.add(positionOptions);
        }

        mMapView.getMap().clear();
        mMarkers.clear();
        // iconN and iconP are left as the last addMarker call set them.
        mMarkers.addAll(mMapView.getMap().addMarkers(markerOptions,false));



    }

    /**
     * 在地图上绘制路线
     * @param locationList 位置集合
     * @param width 路线宽度
     * @param color 路线颜色
     */
    public void drawLine(List<LatLon> locationList,float width,int color){
        List<LatLng> mLatLngList = new ArrayList<>();
        for (LatLon o : locationList){
            mLatLngList.add(new LatLng(o.getLat(), o.getLon()));
        }
        // Points are joined in list order into one polyline.
        mMapView.getMap().addPolyline(new PolylineOptions().addAll(mLatLngList).width(width).color(color));

    }

    /**
     * 设置地图缩放等级监听器
     * @param mZoomLevelListener
     */
    public void setZoomLevelListener(OnZoomLevelListener mZoomLevelListener) {
        this.mZoomLevelListener = mZoomLevelListener;
    }

    /**
     * marker 点击回调接口
     * @param mOnMarkerClickListener
     */
    public void setOnMarkerClickListener(OnMarkerClickListener mOnMarkerClickListener) {
        this.mOnMarkerClickListener = mOnMarkerClickListener;
    }

    /**
     * 设置缩放等级
     * @param zoom
     */
    public void setZoomLevel(float zoom){
        Log.i("MapView","setZoomLevel");
        // Unlike setCenterPoint, the change is immediate with no animation.
        mMapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /**
     * 选择自己地图中的位置
     * @param onMapTapPositionListener
     */
    public  void setMapTapPostion(OnMapTapPositionListener onMapTapPositionListener){
        this.onMapTapPositionListener = onMapTapPositionListener;
        // From here on setCenterPoint(Location) also moves the tap marker.
        this.isTapType  = true;
        //定位自己位置并移动到自己当前位置
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);// 设置定位蓝点的Style
        myLocationStyle.interval(2000); // 设置连续定位模式下的定位间隔，只在连续定位模式下生效，单次定位模式下不会生效。单位为毫秒。

        // Each location fix moves the tap marker, starts a search and forces zoom 14.
        mMapView.getMap().setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(android.location.Location location) {
                LatLng latLng = new LatLng(location.getLatitude(),location.getLongitude());
                addTapMarker(latLng);
                setZoomLevel(14);
            }
        });
        mMapView.getMap().setMyLocationStyle(myLocationStyle);// 设置定位蓝点的Style
        mMapView.getMap().setMyLocationEnabled(true);// 设置为true表示启动显示定位蓝点，false表示隐藏定位蓝点并不进行定位，默认是false。
        mMapView.getMap().getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示，非必需设置。
        // This replaces the click listener from init, so an OnMapClickListener set with
        // setOnMapClickListener is no longer called; each tap instead moves the tap marker and
        // searches.
        mMapView.getMap().setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                addTapMarker(latLng);
            }
        });

    }

    private void addTapMarker(LatLng latLng){
        if (tapMarker != null){
            tapMarker.setPosition(latLng);
        }else {
            tapMarker = mMapView.getMap().addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.imgv_map_location)));
        }
        // The search runs every time the marker moves, whether from a tap, a location fix or
        // setCenterPoint.
        searchAddress(latLng);
    }
    /**
     * 根据地图点击位置来搜索地址
     * @param latLng
     */
    private void searchAddress(final LatLng latLng){
        // Empty keyword, category and city, so the search lists any POI in the bound below, 10 per
        // page, first page only.
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        query.setExtensions("all");
        query.setPageSize(10);
        query.setPageNum(1);// 第一页
        PoiSearch poiSearch = null;
        try {
            poiSearch = new PoiSearch(getContext(), query);
            poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latLng.latitude,latLng.longitude), 1000));
            // 设置搜索区域为以点击位置为圆心，其周围1000米范围内
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int i) {
                    if (onMapTapPositionListener != null){
                        // Called on every completion; the result code is not checked, so the
                        // listener must handle a null or empty result.
                        onMapTapPositionListener.onMapTapPostion(poiResult,latLng);
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int resultCode) {
                }
            });// 设置数据返回的监听器
            poiSearch.searchPOIAsyn();// 开始搜索
        } catch (AMapException e) {
            e.printStackTrace();
        }


    }


    /**
     * 地图点击回调,
     */
    public interface OnMapClickListener {
         /**
          * Receives latitude and longitude of a tap, but only until setMapTapPostion takes over
          * map clicks.
          */
         void OnMapClick(double lat, double lon);
    }

    /**
     * 缩放等级变化回调
     */
    public interface OnZoomLevelListener{
        void onZoomChange(int zoom,double lat,double lon);
    }

    /**
     * marker点击回调
     */
    public interface OnMarkerClickListener{
        /**
         * Index into the list last given to addMarker or addInfoWindow, or -1 for other markers.
         */
        void onMarkerClick(int index);
    }

    /**
     * 自定义infowindow
     */
    public interface InfoWindowAdapter{
        /**
         * Called once per marker with its list index; the returned view is turned into that
         * marker's bitmap.
         */
        View getView(int index);
    }

    /**
     * 地图点击选址
     */
    public interface OnMapTapPositionListener{
        /**
         * Receives the raw POI result for the 1000 m area around latLng, which is the tapped point
         * or the current location fix.
         */
        void onMapTapPostion(PoiResult poiResult,LatLng latLng);
    }

    public void showLocation(Location  location){
    }

    /**
     * The bundle reaches the inner map, which must receive onCreate before it is displayed.
     */
    public void onCreate(Bundle bundle){
        mMapView.onCreate(bundle);
        Log.i(TAG,"初始化进入");

    }

    public void onSaveInstanceState(Bundle bundle){
         mMapView.onSaveInstanceState(bundle);

    }

    public void onResume(){
        mMapView.onResume();
    }

    public void onPause(){
        mMapView.onPause();
    }

    public void onDestroy(){
        mMapView.onDestroy();
    }

}
