/*
 * Watches whether the GPS location provider is enabled and starts a MapManager location fix once
 * it is. init must run first, because every other method uses the context and LocationManager it
 * stores. toOpenGps either starts location at once, or registers an observer on the
 * allowed-providers secure setting and opens the system location settings screen. When the
 * observer later sees GPS enabled, it unregisters itself and starts location.
 */
package com.altelin.maplib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * GPS工具
 */
public class GpsUtils {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static GpsUtils instance;
    private LocationManager mLocationManager;

    private LocationManager manager;
    private Context application;
    private String TAG = this.getClass().getSimpleName();
    private boolean isInit;

    /**
     * Only the first call takes effect; later calls keep the first context and LocationManager.
     */
    public void init(Context context) {
        if (isInit) {
            return;
        }
        application = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        isInit = true;
    }


    public static GpsUtils getInstance() {
        if (instance == null) {
            synchronized (GpsUtils.class) {
                if (instance == null)
                    instance = new GpsUtils();
            }
        }
        return instance;
    }

    public void registGpsObserber() {
        ContentResolver contentResolver = application.getContentResolver();
        Uri uri = Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        contentResolver.registerContentObserver(uri, false, mGpsMonitor);
    }

    public void unRegistGpsObserber() {
        application.getContentResolver().unregisterContentObserver(mGpsMonitor);
    }

    /**
     * Built with no Handler, so onChange runs on the thread that delivers the change. Because it
     * unregisters itself once GPS is on, each registration starts location at most once.
     */
    private final ContentObserver mGpsMonitor = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            Log.i(TAG, "收到GPS改变回调" + isOpenGps());
            if (isOpenGps()) {
                unRegistGpsObserber();
                MapManager.getInstance().startLocation();
            }
        }
    };

    public void toOpenGps() {
        if (isOpenGps()) {
            MapManager.getInstance().startLocation();
        } else {
            // The observer is registered before the settings screen opens, so a change made there
            // is caught.
            registGpsObserber();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            application.startActivity(intent);
        }
    }

    public boolean isOpenGps() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
