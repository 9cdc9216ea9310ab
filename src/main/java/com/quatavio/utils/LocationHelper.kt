/*
 * Obtains one device location for a callback, preferring a recent cached fix over a live request.
 * getLocation first asks getLastKnownLocation for the best location under two minutes old and
 * answers at once if its accuracy is within 20 m. Otherwise requestUpdates registers the listener
 * and a main-thread timeout is posted. The listener and the timeout share bestLocation and the
 * isBetterLocation comparison, and both call stop, so whichever finishes first unregisters the
 * listener and cancels the timeout.
 */
package com.quatavio.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class LocationHelper(private val context: Context) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Kept across calls: a later getLocation that finds no fresh cache starts from the previous
     * call's best fix, and its timeout may return that fix.
     */
    private var bestLocation: Location? = null
    private var timeoutRunnable: Runnable? = null
    private var callback: ((Location?) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    // 参数配置
    private val cacheMaxAgeMs = 2 * 60 * 1000L  // 缓存有效时间：2分钟
    private val goodAccuracy = 20f            // 满意精准度：20米
    private val defaultTimeout = 30 * 1000L    // 单次拿值的超时时间：30秒

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (isBetterLocation(location, bestLocation)) {
                bestLocation = location
            }
            // Delivers this location rather than bestLocation; e.g. with a stored 10 m fix, a new
            // 15 m fix is not stored but is still delivered.
            if (location.accuracy <= goodAccuracy) {
                stop()
                callback?.invoke(location)
            }
        }
        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }

    @SuppressLint("MissingPermission")
    fun getLocation(timeout: Long = defaultTimeout, cb: (Location?) -> Unit) {
        callback = cb
        // 优先返回有效缓存
        val last = getLastKnownLocation()
        if (last != null && System.currentTimeMillis() - last.time < cacheMaxAgeMs) {
            bestLocation = last
            // A fresh but coarser cached fix stays in bestLocation, so the timeout can fall back
            // to it if no fix reaches 20 m.
            if (bestLocation!!.accuracy <= goodAccuracy) {
                callback?.invoke(bestLocation)
                return
            }
        }
        // 启动位置监听
        requestUpdates()
        // 超时后返回最佳定位
        timeoutRunnable = Runnable {
            stop()
            callback?.invoke(bestLocation)
        }
        // The timeout delivers bestLocation, which is null if neither the cache nor the listener
        // produced a location.
        handler.postDelayed(timeoutRunnable!!, timeout)
    }
    /** 返回定位 */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(): Location? {
        var best: Location? = null
        try {
            val providers = locationManager.getProviders(true)
            for (p in providers) {
                val l = locationManager.getLastKnownLocation(p) ?: continue
                if (isBetterLocation(l, best)) {
                    // Freshness is tested only after a location beats the current one, so a stale
                    // winner is skipped and best keeps its earlier value.
                    if (System.currentTimeMillis() - l.time < cacheMaxAgeMs) {
                        best = l
                    }
                }
            }
        } catch (_: SecurityException) {
        }
        // A SecurityException ends the scan, and whatever was found before it is returned; the
        // result is null if getProviders itself threw.
        return best
    }
    /** 定位筛选 */
    private fun isBetterLocation(newLoc: Location, oldLoc: Location?): Boolean {
        if (oldLoc == null) return true
        val timeDelta = newLoc.time - oldLoc.time
        val isNew = timeDelta > 2 * 60 * 1000L
        // Accuracy is a radius in metres, so a smaller value is better. For example, old 30 m and
        // new 15 m arriving 10 s later is not more than two minutes newer, but 15 − 30 = −15 < −10
        // inside the five-minute window, so the result is true. New 25 m against 30 m is also true
        // through the last line, because any smaller radius wins.
        val isMoreAccurate = newLoc.accuracy - oldLoc.accuracy < -10
        val isLessAccurate = newLoc.accuracy - oldLoc.accuracy < 0
        // A fix more than two minutes newer wins unless its radius is at least 100 m worse.
        if (isNew && newLoc.accuracy - oldLoc.accuracy < 100) return true
        if (isMoreAccurate && timeDelta > -5 * 60 * 1000) return true
        return isLessAccurate
    }
    /** 注册定位监听 **/
    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        try {
            val criteria = Criteria().apply {
                accuracy = Criteria.ACCURACY_FINE
                powerRequirement = Criteria.POWER_HIGH
            }
            // enabledOnly is true, so only a provider that is switched on can be picked. Updates
            // arrive every 2 s with no minimum distance.
            val provider = locationManager.getBestProvider(criteria, true)
            if (provider != null) {
                locationManager.requestLocationUpdates(
                    provider,
                    2000L,
                    0f,
                    listener
                )
            } else {
                // 降级
                val providers = locationManager.getProviders(true)
                // The fallback registers the same listener with every enabled provider, so fixes
                // from several sources feed one bestLocation.
                for (p in providers) {
                    locationManager.requestLocationUpdates(
                        p,
                        2000L,
                        0f,
                        listener
                    )
                }
            }
        } catch (e: SecurityException) {
            // Clearing callback before invoking it means the timeout that getLocation posts
            // afterwards finds no callback and reports nothing more.
            val cb = callback
            callback = null
            cb?.invoke(null)
        }
    }
    /** 停止定位 */
    private fun stop() {
        try {
            // Cancelling the pending timeout here keeps a successful listener delivery from being
            // followed by a second delivery from the timeout.
            timeoutRunnable?.let {
                handler.removeCallbacks(it)
                timeoutRunnable = null
            }
            locationManager.removeUpdates(listener)
        } catch (_: Exception) { }
    }
}
