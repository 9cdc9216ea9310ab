/*
 * Collects Location lists from two sources and delivers both through the single abstract
 * onPoiResult: keyword POI search results and the POIs nested in a reverse-geocode result. For
 * keyword results, an optional searchLocation set before the search overrides each item's
 * province, city and area with its own. Reverse-geocode items instead take the region names of the
 * geocoded address. A null keyword result or a failing reverse-geocode code yields an empty list.
 * Forward geocode and single-item callbacks do nothing.
 */
package com.altelin.maplib.api;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.altelin.maplib.entity.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * poi搜索完成后
 * 包括关键字搜索和逆地理云数据库地址
 */

public abstract  class OnPoiSearchResultListener implements PoiSearch.OnPoiSearchListener,GeocodeSearch.OnGeocodeSearchListener{
    /**
     * Optional region template for keyword results; when set, every keyword hit is labeled with
     * this location's province, city and area instead of its own.
     */
    private Location searchLocation;

    public Location getSearchLocation() {
        return searchLocation;
    }

    public void setSearchLocation(Location searchLocation) {
        this.searchLocation = searchLocation;
    }

    /**
     * POI 信息查询回调方法,关键字搜索结果
     * @param poiResult
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        List<Location> addressList = new ArrayList<>();
        // A null result still triggers onPoiResult with an empty list, so callers can clear their
        // display.
        if (poiResult == null){
            onPoiResult(addressList);
        }else {
            List<PoiItem> list = poiResult.getPois();
            if (list != null){
                for (PoiItem item : list){
                    LatLonPoint point = item.getLatLonPoint();
                    // Hits with a missing coordinate, or with either coordinate exactly 0, are
                    // skipped.
                    if (point != null && point.getLatitude() != 0 && point.getLongitude() != 0){
                        Location location = new Location(point.getLatitude(),point.getLongitude(),0,null);
                        // This override applies only to keyword results; the reverse-geocode path
                        // below never reads searchLocation.
                        if (searchLocation != null){
                            location.setProvince(searchLocation.getProvince());
                            location.setCity(searchLocation.getCity());
                            location.setArea(searchLocation.getArea());
                        }else {
                            location.setProvince(item.getProvinceName());
                            location.setCity(item.getCityName());
                            location.setArea(item.getAdName());
                        }
                        location.setStreet(item.getSnippet());
                        location.setName(item.getTitle());
                        addressList.add(location);
                    }
                }
            }
            onPoiResult(addressList);
        }
    }

    /**
     * POI 条目查询回调方法,关键字搜索结果
     * @param poiItem
     * @param i
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * 逆地址云搜索
     * @param regeocodeResult
     * @param i
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Any code other than success goes to the else branch and reports an empty list.
        if (AMapException.CODE_AMAP_SUCCESS == i){
            List<Location> addressList = new ArrayList<>();
            RegeocodeAddress location  = regeocodeResult.getRegeocodeAddress();
            String province = location.getProvince();
            String city = location.getCity();
            String area = location.getDistrict();
            // Every nested POI shares the province, city and district of the geocoded address, and
            // unlike the keyword path there is no coordinate filter.
            List<PoiItem> list = location.getPois();
            for (PoiItem item : list){
                Location mlo = new Location(item.getLatLonPoint().getLatitude(),item.getLatLonPoint().getLongitude(),0,null);
                mlo.setProvince(province);
                mlo.setCity(city);
                mlo.setArea(area);
                mlo.setStreet(item.getSnippet());
                mlo.setName(item.getTitle());
                addressList.add(mlo);
            }
            onPoiResult(addressList);
        }else {
            onPoiResult(new ArrayList<Location>());
        }
    }

    /**
     * 地理编码查询回调方法
     * @param geocodeResult
     * @param i
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * Called once per keyword or reverse-geocode search with a non-null list, empty when nothing
     * usable was found.
     */
    public abstract void onPoiResult(List<Location> locationList);
}
