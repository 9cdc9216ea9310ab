/*
 * Discovers IPP services on the local network through Android NSD, with this object acting as its
 * own discovery listener. startScan registers it with NsdManager, and the callbacks then fill or
 * prune the discoveredPrinters list. The list is cleared when each discovery starts, and lost
 * services are removed by name. stopScan unregisters the same listener.
 */
package com.quatavio.modules.data.a4print

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.widget.Toast

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Mopria 打印机扫描器
 */
class MopriaPrinterScanner(context: Context) : NsdManager.DiscoveryListener {
    private val TAG = MopriaPrinterScanner::class.java.simpleName
    private var mContext = context
    /**
     * Found services are compared against this exact string, so only services whose type matches
     * exactly are kept.
     */
    private val MOPRIA_SERVICE_TYPE = "_ipp._tcp."
    private var mNsdManager: NsdManager
    private val mDiscoveredPrinters = mutableListOf<NsdServiceInfo>()

    val discoveredPrinters: List<NsdServiceInfo>
        get() = mDiscoveredPrinters

    init {
        mNsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    override fun onDiscoveryStarted(serviceType: String?) {
        /*开始搜索*/
        mDiscoveredPrinters.clear()
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
        /*搜索到服务*/
        serviceInfo.toString()
        // A toast is shown for every found service, before the type filter runs.
        Toast.makeText(mContext, serviceInfo?.serviceName, Toast.LENGTH_SHORT).show()
        if (serviceInfo?.serviceType.equals(MOPRIA_SERVICE_TYPE)) {
            serviceInfo?.let { mDiscoveredPrinters.add(it) }
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
        /*失去服务*/
        serviceInfo.toString()
        // Services are removed by serviceName, so every stored entry with the lost name goes.
        serviceInfo?.let { lost -> mDiscoveredPrinters.removeAll { it.serviceName == lost.serviceName } }
    }

    override fun onDiscoveryStopped(serviceType: String?) {
        /*停止搜索*/

    }

    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        /*开始搜索失败*/
        SentryLogcatAdapter.e(TAG, "Discovery failed: $serviceType, error code: $errorCode")
    }

    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        /*停止搜索失败*/
        SentryLogcatAdapter.e(TAG, "Stop discovery failed: $serviceType, error code: $errorCode")
    }

    fun startScan() {
        try {
            // Exceptions, such as the one raised when this listener is already registered, are
            // printed and swallowed, so the caller gets no failure signal.
            mNsdManager.discoverServices(MOPRIA_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopScan() {
        mNsdManager.stopServiceDiscovery(this)
    }
}
