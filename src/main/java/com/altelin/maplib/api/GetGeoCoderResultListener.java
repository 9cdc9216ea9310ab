/*
 * Adapts reverse-geocode callbacks so that a subclass receives only the province, city and
 * district as three strings through onPoiResult. A success code passes the fields from the
 * returned address, and any other code passes three empty strings, so each reverse search ends in
 * exactly one onPoiResult call. Forward-geocode results are ignored.
 */
package com.altelin.maplib.api;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * Map 地理用户定位监听器
 */

public abstract class GetGeoCoderResultListener implements GeocodeSearch.OnGeocodeSearchListener{
    public abstract void onPoiResult(String province,String city,String area);

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {


    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // Only this code counts as success, so a network or key error gives ("", "", "") rather
        // than partial data.
        if (AMapException.CODE_AMAP_SUCCESS == i){
            RegeocodeAddress location  = regeocodeResult.getRegeocodeAddress();
            String province = location.getProvince();
            String city = location.getCity();
            String area = location.getDistrict();
            onPoiResult(province,city,area);
        }else {
           onPoiResult("","","");
        }
    }

}
