/*
 * Tracks network connectivity changes and checks whether the internet can be reached. The object
 * holds at most one MyNetworkCallback. Registering a new one removes the old one, and the callback
 * passes only connected/disconnected transitions to the caller's lambda. The ConnectivityManager
 * is fetched lazily from the current activity, so the first register or unregister call needs a
 * live activity. getIsConnect makes a blocking HTTP request and reports whether the server
 * answered 200.
 */
package com.altelin.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import com.altelin.lifecycle.KtxActivityManger
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

object  NetUtils{

    //网络状态改变的回调
    private var networkCallback: MyNetworkCallback? = null

    /**
     * This is resolved once, on first access. The !! throws if no activity is current at that
     * moment; later calls reuse the cached manager.
     */
    private val connectivityManager: ConnectivityManager by lazy {
        val currentActivity = KtxActivityManger.currentActivity!!
        currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * 网络状态改变的回调
     */
    class MyNetworkCallback(private val connectivityManager: ConnectivityManager, val callback:(hasNet: Boolean, network: Network) -> Unit) : ConnectivityManager.NetworkCallback() {
        var TAG = "MyNetworkCallback"
        //是否处于断网状态，用于避免重复回调有网
        private var isCalledOnLost = true
        //是否处于有网状态，用于避免重复回调没网
        private var isCalledOnAvailable = true

        //网络可用的回调
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.i(TAG, "onAvailable被调用，isCalledOnLost = $isCalledOnLost")
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            // Capabilities can be null if the network is already gone. They are only logged here
            // and never affect whether the callback fires.
            networkCapabilities?.apply {
                val isWifi = hasTransport(NetworkCapabilities.TRANSPORT_WIFI) //是否是wifi
                val isCellular = hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) //是否是数据网络
                val isVPN = hasTransport(NetworkCapabilities.TRANSPORT_VPN) //是否是虚拟网络VPN
                val isInternet = hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) //是否有网络
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val isValidated = hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) //是否能连上外网,该方法是在API23加进来的
                    Log.i(TAG, "onAvailable：isInternet = $isInternet, isValidated = $isValidated, isWifi = $isWifi, isCellular = $isCellular, isVPN = $isVPN")
                } else {
                    Log.i(TAG, "onAvailable：isInternet = $isInternet, isWifi = $isWifi, isCellular = $isCellular, isVPN = $isVPN")
                }
            }
            // If onAvailable fires twice with no onLost between them, the second call only logs,
            // because isCalledOnLost is already false. For example, the sequence available,
            // available, lost gives callback(true) once, then callback(false) once.
            isCalledOnAvailable = true
            if(isCalledOnLost){//从断网转为有网才回调
                isCalledOnLost = false
                Log.i(TAG, "有网了")
                callback(true, network)
            }
        }

        //网络丢失的回调
        override fun onLost(network: Network) {
            super.onLost(network)
            Log.i(TAG, "onLost被调用，isCalledOnAvailable = $isCalledOnAvailable")
            // This re-arms onAvailable so the next available network reports true. Both flags
            // start true, so the very first onAvailable or onLost after registration is always
            // reported.
            isCalledOnLost = true
            if (isCalledOnAvailable) {//只有从有网断网，才回调
                isCalledOnAvailable = false
                Log.i(TAG, "没网了")
                callback(false, network)
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            //网络的连接类型（WiFi / 数据）/ 是否验证通过（可以上外网）发生变化回调该方法
            super.onCapabilitiesChanged(network, networkCapabilities)
            Log.i(TAG, "onCapabilitiesChanged，networkCapabilities = $networkCapabilities")
        }
    }


    fun registerNetworkChangeListener(callback:(hasNet: Boolean, network: Network) -> Unit){
       // Dropping any earlier callback first keeps exactly one registered with the system.
       unregisterNetworkChangeListener()
       networkCallback = MyNetworkCallback(connectivityManager, callback)
        // From API 24 the system default network is followed. Earlier versions use a request built
        // with no added criteria.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
        } else {
            val builder = NetworkRequest.Builder()
            val request = builder.build()
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        }
    }

    fun unregisterNetworkChangeListener(){
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback!!)
            networkCallback = null
        }
    }

    /**
     * This blocks on network I/O, so it must run off the main thread. A malformed URL, an I/O
     * failure or any status other than 200 leaves the result false.
     */
    fun getIsConnect():Boolean {
        var con: HttpURLConnection? = null
        var isConnect = false
        try {
            con = URL("https://www.baidu.com/").openConnection() as HttpURLConnection
            if (con.responseCode == 200) {
                isConnect = true
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                // If openConnection threw, con is still null and the !! throws, which the inner
                // catch absorbs.
                con!!.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Log.e("getIsConnect", "" + isConnect)
        return isConnect
    }
}
