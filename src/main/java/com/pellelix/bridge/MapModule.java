/*
 * Exposes location fixes and place-suggestion lookups to JavaScript as a React Native module. The
 * constructor registers the module with the MapManager singleton for location fixes and failures.
 * Those results arrive through onReceiveLocation and locationFail, which settle the single promise
 * stored by getCurrentPosition and then clear it. A suggestion search stores the JavaScript
 * callback. Once registered, the listener invokes that callback with the results as JSON and
 * clears it, so each search answers at most one callback.
 */
package com.pellelix.bridge;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.pellelix.consts.PermissionGroup;
import com.pellelix.event.LocationEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.altelin.maplib.GpsUtils;
import com.altelin.maplib.MapManager;
import com.altelin.maplib.api.GetSuggestionResultListener;
import com.altelin.maplib.api.LocationListener;
import com.altelin.maplib.entity.Location;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class MapModule extends BaseModule implements LocationListener, MapManager.LocationFailListener {
    /**
     * Holds the callback of the latest suggestionSearch. A later search made before results arrive
     * replaces it, so the earlier callback is never invoked.
     */
    private Callback suggestionCallback;
    private Promise promise;

    public MapModule(ReactApplicationContext reactContext) {
        super(reactContext);
        MapManager.getInstance().addLocationListener(this);
        MapManager.getInstance().addLocationFailListener(this);
    }

    @Override
    public String getName() {
        return "MapModule";
    }
    @ReactMethod
    public void getCurrentPosition(Promise promiss){
        // Only one request is tracked; an earlier unsettled promise is rejected before a later call
        // replaces it.
        if (this.promise != null) {
            this.promise.reject(new Throwable("Location request superseded"));
        }
        this.promise = promiss;
        // Without permission or GPS, ask the app to prompt the user instead of locating
        if (EasyPermissions.hasPermissions(context, PermissionGroup.LOCATION)&&GpsUtils.getInstance().isOpenGps()){
            MapManager.getInstance().startLocation();
        }else {
            // The promise stays stored until the activity reports the fix, or the user's refusal
            // of the permission or of GPS as a failure.
            EventBus.getDefault().post(new LocationEvent());
        }


    }

    @ReactMethod
    public void suggestionSearch(ReadableMap map, Callback callback) {
        Log.i("MapModule", "suggestionSearch: "+getValue("city", map)+"///"+ getValue("keyword", map));
        this.suggestionCallback = callback;
        // A missing key passes null for city or keyword.
        MapManager.getInstance().suggestionSearch(getValue("city", map), getValue("keyword", map));
    }


    /**
     * Held as one instance, so unregisterSuggestionListener removes the same object that
     * registerSuggestionListener added.
     */
    private GetSuggestionResultListener mSuggestionListener = new GetSuggestionResultListener() {
        @Override
        public void onSuggestionResult(List<Location> locations) {
            if (suggestionCallback != null) {
                suggestionCallback.invoke(new Gson().toJson(locations));
                suggestionCallback = null;
            }
        }
    };
    /**
     * Results reach suggestionCallback only while this listener is registered; until then, stored
     * callbacks stay pending.
     */
    @ReactMethod
    public void registerSuggestionListener() {
        MapManager.getInstance().addSuggestionResultListener(mSuggestionListener);
    }
    @ReactMethod
    public void unregisterSuggestionListener() {
        MapManager.getInstance().removeSuggestionResultListener(mSuggestionListener);
    }

    @Override
    public void onReceiveLocation(Location location) {

        WritableMap locationMap = Arguments.createMap();
        locationMap.putString("province", location.getProvince());
        locationMap.putString("city", location.getCity());
        locationMap.putString("district", location.getArea());
        locationMap.putDouble("latitude", location.getLatitude());
        locationMap.putDouble("longitude", location.getLongitude());
        locationMap.putString("street", location.getStreet());
        // The parts are joined with no separators, and a null part becomes the text "null" through
        // Java string concatenation.
        locationMap.putString("addressDetail",location.getProvince()+location.getCity()+location.getArea()+location.getStreet());
        locationMap.putDouble("direction", location.getDirection());
        // A fix that arrives with no pending request is built and then dropped. Clearing the
        // promise stops a second fix from resolving it again.
        if (promise!=null){
            promise.resolve(locationMap);
            promise = null;
        }

    }

    @Override
    public void locationFail(AMapLocation aMapLocation) {
        // Rejects with a fixed message; no details from aMapLocation are passed on to JavaScript.
        if (promise!=null){
            promise.reject(new Throwable("定位失败"));
            promise = null;
        }
    }
}
