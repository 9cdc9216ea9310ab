/*
 * Wraps the AMap location client and the POI and reverse-geocode searches behind one lazily
 * created singleton. init must run before anything else: it keeps the context that the searches
 * and coordinate conversion use. It also sets up a single-shot, high-accuracy location client
 * whose callback hands results to the registered location or failure listeners, and stops the
 * client after a success. Searches are asynchronous, and each call builds a new PoiSearch or
 * GeocodeSearch. Results go to whichever result listener is set at delivery, or to the suggestion
 * listeners for suggestionSearch. poiSearchNear chains a reverse geocode into a bounded POI
 * search.
 */
package com.altelin.maplib;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.altelin.maplib.api.GetGeoCoderResultListener;
import com.altelin.maplib.api.GetSuggestionResultListener;
import com.altelin.maplib.api.LocationListener;
import com.altelin.maplib.api.OnPoiSearchResultListener;
import com.altelin.maplib.entity.Location;

import java.util.LinkedList;
import java.util.List;

public class MapManager {


    /**
     * Logging is on by default; log drops messages only after setDebug(false).
     */
    private boolean isDebug = true;
    private static final String TAG = "MapManager";
    /**
     * Both location lists are read and written only while holding mLock. They accept duplicates
     * and null entries, and dispatch skips the nulls.
     */
    private List<LocationListener> mLocationListeners = new LinkedList<>();
    private List<LocationFailListener> mLocationFailListeners = new LinkedList<>();
    /**
     * Unlike the location lists, this one is not guarded by mLock; its add method rejects null and
     * duplicates instead.
     */
    private List<GetSuggestionResultListener> mSuggestionResultListener = new LinkedList<>();
    private final Object mLock = new Object();
    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Holds the most recent search; each new search replaces it, so only the latest one stays
     * referenced.
     */
    private PoiSearch mPoiSearch;
    private Context mContext;
    private OnPoiSearchResultListener mPoiSearchResultListener;
    private GetGeoCoderResultListener mGetGeoCoderResultListener;

    private MapManager() {
    }

    public void setDebug(boolean isdebug) {
        isDebug = isdebug;
    }

    public void log(String msg) {
        if (!isDebug) return;
        Log.i(TAG, msg);
    }

    /**
     * Only the client constructor is guarded. If it throws, mlocationClient stays null and
     * startLocation later reports a failure instead of starting.
     */
    public void init(Context context) {
        mContext = context;
        try {
            mlocationClient = new AMapLocationClient(context);
        } catch (Exception e) {
            e.printStackTrace();
            // GpsUtils is initialised on this path too, because toOpenGps and its observer depend
            // on it.
            GpsUtils.getInstance().init(context);
            return;
        }
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(mAMapLocationListener);
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒,默认为2000ms
        mLocationOption.setInterval(2000);
        // 设置是否单次定位
        mLocationOption.setOnceLocation(true);
        //给定位客户端对象设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        GpsUtils.getInstance().init(context);
    }

    public void startLocation() {
        // init could not build the client: the fail listeners hear of it instead of a throw.
        if (mlocationClient == null) {
            AMapLocation failed = new AMapLocation("");
            failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_INIT);
            mAMapLocationListener.onLocationChanged(failed);
            return;
        }
        // With setOnceLocation(true) from init, each call asks for one fix.
        mlocationClient.startLocation();
    }

    /**
     * Needs the client that init built; the location callback calls this after every successful
     * fix.
     */
    public void stop() {
        mlocationClient.stopLocation();
    }

    private AMapLocationListener mAMapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // An error code of 0 means success; every other code goes to the failure listeners.
            if (amapLocation.getErrorCode() == 0) {
                //定位成功回调信息，设置相关消息
                //定位结果来源，如网络定位结果，详见定位类型表
                amapLocation.getLocationType();
                //获取纬度
                amapLocation.getLatitude();
                //获取经度
                amapLocation.getLongitude();
                //精度信息
                amapLocation.getAccuracy();
                // The value handed to listeners carries the coordinates, error code and info, then
                // the address parts, with the bearing stored as direction.
                Location location = new Location(amapLocation.getLatitude(), amapLocation.getLongitude(), amapLocation.getErrorCode(), amapLocation.getErrorInfo());
                location.setProvince(amapLocation.getProvince());
                location.setCity(amapLocation.getCity());
                location.setArea(amapLocation.getDistrict());
                location.setStreet(amapLocation.getStreet());
                location.setDirection(amapLocation.getBearing());
                location.setAdCode(amapLocation.getAdCode());

                log(location.toString());

                // Listeners run while mLock is held and the list is being iterated. A listener
                // that adds or removes location listeners from inside its callback changes the
                // LinkedList mid-iteration, which its iterator rejects with
                // ConcurrentModificationException.
                synchronized (mLock) {
                    for (LocationListener listener : mLocationListeners) {
                        if (listener == null) {
                            continue;
                        }
                        listener.onReceiveLocation(location);
                    }
                }
                // Only the success branch stops the client; the failure branch does not call stop.
                stop();
            } else {
                synchronized (mLock) {
                    for (LocationFailListener listener : mLocationFailListeners) {
                        if (listener == null) {
                            continue;
                        }
                        listener.locationFail(amapLocation);
                    }
                }
                log("location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    };

    public void addLocationListener(LocationListener locationListener) {
        synchronized (mLock) {
            mLocationListeners.add(locationListener);
        }
    }

    /**
     * If the listener was added more than once, only its first entry is removed.
     */
    public void removeLocationListener(LocationListener locationListener) {
        synchronized (mLock) {
            mLocationListeners.remove(locationListener);
        }
    }

    public void addLocationFailListener(LocationFailListener locationFailListener) {
        synchronized (mLock) {
            mLocationFailListeners.add(locationFailListener);
        }
    }

    /**
     * Like removeLocationListener, this drops just one entry when the same listener was added
     * twice.
     */
    public void removeLocationFailListener(LocationFailListener locationFailListener) {
        synchronized (mLock) {
            if (mLocationFailListeners.contains(locationFailListener)) {
                mLocationFailListeners.remove(locationFailListener);
            }
        }
    }

    /**
     * Searches keyword POIs limited to the city, always page 1, with up to 20 results and
     * extensions set to "all". If the PoiSearch cannot be built, the call returns with no callback
     * at all.
     */
    public void suggestionSearch(String city, String keyword) {
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);
        query.setPageSize(20);
        query.setPageNum(1);
        query.setCityLimit(true);
        query.setExtensions("all");
        try {
            mPoiSearch = new PoiSearch(mContext, query);
        } catch (com.amap.api.services.core.AMapException e) {
            e.printStackTrace();
            return;
        }
        //设置搜索回调监听
        mPoiSearch.setOnPoiSearchListener(new GetSuggestionResultListener() {
            @Override
            public void onSuggestionResult(List<Location> tips) {
                for (GetSuggestionResultListener listener : mSuggestionResultListener) {
                    listener.onSuggestionResult(tips);
                }
            }
        });
        mPoiSearch.searchPOIAsyn();
    }

    public void addSuggestionResultListener(GetSuggestionResultListener suggestionResultListener) {
        if (suggestionResultListener == null) return;
        if (!mSuggestionResultListener.contains(suggestionResultListener)) {
            mSuggestionResultListener.add(suggestionResultListener);
        }
    }

    public void removeSuggestionResultListener(GetSuggestionResultListener suggestionResultListener) {
        if (suggestionResultListener == null) return;
        mSuggestionResultListener.remove(suggestionResultListener);
    }

    /**
     * Reverse-geocodes the point within 500 m using the autonavi coordinate type. The result goes
     * to the listener set by setGetGeoCoderResultListener, read at call time, so set it first. A
     * GeocodeSearch that fails to build ends the call silently.
     */
    public void geoCoderByReverse(double localLat, double localLng) {
        LatLonPoint point = new LatLonPoint(localLat, localLng);
        GeocodeSearch geocoderSearch = null;
        try {
            geocoderSearch = new GeocodeSearch(mContext);
        } catch (AMapException ex) {
            ex.printStackTrace();
            return;
        }
        RegeocodeQuery query = new RegeocodeQuery(point, 500, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
        geocoderSearch.setOnGeocodeSearchListener(mGetGeoCoderResultListener);
    }

    /**
     * The same listener serves poiSearch and poiSearchNear; poiSearchNear also calls
     * setSearchLocation on it, so it must be set before that call.
     */
    public void setPoiSearchResultListener(OnPoiSearchResultListener poiSearchResultListener) {
        this.mPoiSearchResultListener = poiSearchResultListener;
    }

    public void setGetGeoCoderResultListener(GetGeoCoderResultListener getGeoCoderResultListener) {
        this.mGetGeoCoderResultListener = getGeoCoderResultListener;
    }

    //城市内关键字搜索
    public void poiSearch(String city, String keywords, int page) {
        // Delegates with a null tag.
        poiSearch(city, keywords, null, page);
    }

    //城市内关键字搜索
    public void poiSearch(String city, String keywords, String tag, int page) {
        // Limited to the city, 20 results per page, with the page number used as given. Results go
        // to the POI result listener set at this moment.
        PoiSearch.Query query = new PoiSearch.Query(keywords, "", city);
        query.setPageSize(20);
        query.setCityLimit(true);
        query.setPageNum(page);
        try {
            mPoiSearch = new PoiSearch(mContext, query);
        } catch (AMapException e) {
            e.printStackTrace();
            return;
        }
        mPoiSearch.setOnPoiSearchListener(mPoiSearchResultListener);// 设置数据返回的监听器
        mPoiSearch.searchPOIAsyn();
    }

    /**
     * This works in two steps. First it reverse-geocodes the point to find its city. Then it
     * searches keywords within 1000 m of the point in that city, 20 results to a page, the given page.
     */
    public void poiSearchNear(double latitude, double longitude, final String keywords, int page) {
        final LatLonPoint point = new LatLonPoint(latitude, longitude);
        GeocodeSearch geocoderSearch = null;
        try {
            geocoderSearch = new GeocodeSearch(mContext);
        } catch (AMapException ex) {
            ex.printStackTrace();
            return;
        }
        RegeocodeQuery query = new RegeocodeQuery(point, 500, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            /**
             *  逆编码
             */
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // A failed or empty reverse geocode ends the chain with no POI search and no
                // callback.
                if (rCode != AMapException.CODE_AMAP_SUCCESS || result == null
                        || result.getRegeocodeAddress() == null) {
                    return;
                }
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                PoiSearch.Query query = new PoiSearch.Query(keywords, "", regeocodeAddress.getCity());
                query.setLocation(point);
                query.setPageSize(20);// 设置每页最多返回多少条poiitem
                query.setCityLimit(true);
                query.setPageNum(page);// 设置查第几页
                // This Location carries only province, city and district. It is handed to the
                // result listener before the search starts, so it is already in place when results
                // arrive.
                Location location = new Location();
                location.setProvince(regeocodeAddress.getProvince());
                location.setCity(regeocodeAddress.getCity());
                location.setArea(regeocodeAddress.getDistrict());
                mPoiSearchResultListener.setSearchLocation(location);
                try {
                    mPoiSearch = new PoiSearch(mContext, query);
                } catch (AMapException e) {
                    e.printStackTrace();
                    return;
                }
                // The circle is centred on the same point as query.setLocation, with a 1000 m
                // radius, twice the 500 m reverse-geocode radius.
                mPoiSearch.setBound(new PoiSearch.SearchBound(point, 1000));//设置搜索区域为以point点为圆心，其周围1000米范围
                mPoiSearch.setOnPoiSearchListener(mPoiSearchResultListener);// 设置数据返回的监听器
                mPoiSearch.searchPOIAsyn();// 开始搜索
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    //BD09ll到GCJ-02的转换
    public static double[] bd2GaoDe(double lat, double lon) {
        // Converts a Baidu coordinate to GCJ-02 with the singleton's context, so init must have
        // run. The result is a two-element array, latitude first, then longitude.
        CoordinateConverter converter = new CoordinateConverter(MapManager.getInstance().getContext());
// CoordType.BAIDU 待转换坐标类型
        converter.from(CoordinateConverter.CoordType.BAIDU);
// sourceLatLng待转换坐标点 LatLng类型
        LatLng sourceLatLng = new LatLng(lat, lon);
        converter.coord(sourceLatLng);
// 执行转换操作
        LatLng desLatLng = converter.convert();
        return new double[]{desLatLng.latitude, desLatLng.longitude};
    }

    /**
     * Clears the search reference and the POI result listener only when a search exists; the
     * listener must be set again before the next POI search.
     */
    public void recyclePoiSearch() {
        if (mPoiSearch != null) {
            mPoiSearch = null;
            setPoiSearchResultListener(null);
        }
    }

    /**
     * The JVM creates ourInstance when Holder is first used, on the first getInstance call, and
     * class initialisation makes that thread-safe.
     */
    private static class Holder {

        private static final MapManager ourInstance = new MapManager();
    }

    public static MapManager getInstance() {
        return Holder.ourInstance;
    }

    public void recycleGeoCoder() {
    }

    /**
     * Receives the raw AMapLocation whenever the error code is not 0, including the one
     * startLocation builds when no client exists.
     */
    public interface LocationFailListener {

        void locationFail(AMapLocation aMapLocation);
    }
}
