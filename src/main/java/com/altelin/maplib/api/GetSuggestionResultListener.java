/*
 * Turns a POI search result into a list of Location objects and hands it to onSuggestionResult.
 * Items with no coordinate, or with a latitude or longitude of exactly 0, are dropped. A null
 * result or a null item list gives an empty list, so the subclass is always called once per
 * search. Each kept item carries its province, city and area names and codes, a snippet as the
 * street and a title as the name.
 */
package com.altelin.maplib.api;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.altelin.maplib.entity.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入提示
 */

public abstract class GetSuggestionResultListener implements PoiSearch.OnPoiSearchListener{

    public abstract void onSuggestionResult(List<Location> list);

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        // A null result is treated like a result with no items rather than skipped.
        List<PoiItem> list = poiResult != null ? poiResult.getPois() : null;
        List<Location> address = new ArrayList<>();
        if (list != null){
            for (PoiItem item : list){
                LatLonPoint point = item.getLatLonPoint();
                // A point such as (30.5, 0.0) is rejected here because either coordinate being
                // zero counts as missing.
                if (point != null && point.getLatitude() != 0 && point.getLongitude() != 0){
                    // The third and fourth constructor arguments are always 0 and null here; only
                    // the setters below fill in the address.
                    Location location = new Location(point.getLatitude(),point.getLongitude(),0,null);
                    location.setProvince(item.getProvinceName());
                    location.setProvinceCode(item.getProvinceCode());
                    location.setCity(item.getCityName());
                    location.setCityCode(item.getCityCode());
                    location.setArea(item.getAdName());
                    location.setAdCode(item.getAdCode());
                    location.setStreet(item.getSnippet());
                    location.setName(item.getTitle());
                    address.add(location);
                }
            }
        }
        // Reached on every path, so an empty list, never null, means no usable suggestions.
        onSuggestionResult(address);
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }
}
