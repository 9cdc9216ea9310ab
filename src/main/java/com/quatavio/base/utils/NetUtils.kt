/*
 * Reports whether the device can reach the network in two ways. `isConnect` does a blocking name
 * lookup of a fixed host. The register and unregister pair wraps a default-network callback that
 * reduces platform events to alternating online and offline notifications. Only one callback is
 * kept, in a volatile field, and registering always unregisters the previous one first.
 * `MyNetworkCallback` keeps two flags so that repeated events of the same kind are reported only
 * once.
 */
package com.quatavio.base.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import com.quatavio.base.Ktx

import java.net.InetAddress

object NetUtils {
    @Volatile
    private var networkCallback: MyNetworkCallback? = null

    private val connectivityManager: ConnectivityManager by lazy {
        Ktx.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    val isConnect: Boolean
        get() {
            var connect = false
            try {
                // This is a blocking DNS lookup, so its cost falls on the calling thread; any
                // exception leaves `connect` false.
                val address = InetAddress.getByName("www.baidu.com")
                connect = !address.isLoopbackAddress && !address.isAnyLocalAddress
            } catch (e: Exception) {
                // 解析失败视为无网络
            }
            return connect
        }

    /**
     * 注册监听变化
     */
    fun registerNetworkChangeListener(callback: (isInternet: Boolean, network: Network) -> Unit) {
        // Without this step the earlier callback would stay registered with the system after the
        // field was overwritten.
        unregisterNetworkChangeListener()
        networkCallback = MyNetworkCallback(connectivityManager, callback)
        // Only changes to the system's default network reach this callback.
        connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
    }

    /**
     * 取消监听变化
     */
    fun unregisterNetworkChangeListener() {
        networkCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
            networkCallback = null
        }
    }

    class MyNetworkCallback(
        private val connectivityManager: ConnectivityManager,
        private val callback: (isInternet: Boolean, network: Network) -> Unit
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Both flags start true, so the first event of either kind is reported.
         */
        private var isCalledOnLost = true
        private var isCalledOnAvailable = true
        var TAG = "MyNetworkCallback"
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.i(TAG, "onAvailable被调用，isCalledOnLost = $isCalledOnLost")
            // Capabilities can be null here; this block only logs and does not affect the
            // notification below.
            connectivityManager.getNetworkCapabilities(network)?.let {
                val isWifi = it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                val isCellular = it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                val isInternet = it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                val isInternet2 = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val isValidated = it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                Log.i(
                    TAG,
                    "onAvailable：isInternet = $isInternet2, isValidated = $isValidated, isWifi = $isWifi," +
                            " isCellular = $isCellular, isVPN = $isInternet"
                )
            }
            isCalledOnAvailable = true
            // A second `onAvailable` with no `onLost` in between, for example when the default
            // network switches, is not reported again.
            if (!isCalledOnLost) return
            isCalledOnLost = false
            Log.i(TAG, "有网了")
            callback.invoke(true, network)
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            Log.i(TAG, "onCapabilitiesChanged，networkCapabilities = $networkCapabilities")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Log.i(TAG, "onLost被调用，isCalledOnAvailable = $isCalledOnAvailable")
            isCalledOnLost = true
            // A second `onLost` in a row returns here, so offline is reported once until the next
            // `onAvailable`.
            if (!isCalledOnAvailable) return
            isCalledOnAvailable = false
            Log.i(TAG, "没网了")
            callback.invoke(false, network)
        }
    }
}
