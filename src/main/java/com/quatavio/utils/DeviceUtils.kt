package com.quatavio.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale

/**
 * 设备信息与应用市场跳转。
 */
object DeviceUtils {

    /**
     * 设备标识：ANDROID_ID，取不到时为空串。
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        // getString returns null when no value is stored, and the elvis turns that into an empty
        // string, so callers never receive null.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * 第一个非回环的 IPv4 地址；没有网络时为空串。
     */
    fun getIpAddress(): String {
        // getNetworkInterfaces returns null when the device has no interfaces. That case, and a
        // scan that finds nothing, both end in an empty string.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
        // Interfaces and their addresses are scanned in the order the system lists them, and the
        // first match wins. IPv6 addresses fail the Inet4Address check, so an interface with only
        // IPv6 contributes nothing.
        for (nif in interfaces.toList()) {
            for (address in nif.inetAddresses.toList()) {
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    // hostAddress gives dotted-decimal text such as 192.168.1.5.
                    return address.hostAddress ?: ""
                }
            }
        }
        return ""
    }

    /**
     * 无线网卡的 MAC 地址（wlan0）；取不到时为 Wi-Fi 信息里的地址。
     */
    @SuppressLint("HardwareIds")
    fun getMacAddress(context: Context): String {
        // The name is compared ignoring case, so WLAN0 also matches. A device with no such
        // interface, or no interfaces at all, leaves wlan null and falls through to the Wi-Fi
        // service.
        val wlan = NetworkInterface.getNetworkInterfaces()?.toList()?.firstOrNull { it.name.equals("wlan0", true) }
        val hardware = wlan?.hardwareAddress
        if (hardware != null && hardware.isNotEmpty()) {
            // Each byte becomes two upper-case hex digits, and the bytes are joined by colons. For
            // example, 0x02 0x00 0x5E 0x10 0x00 0x01 gives 02:00:5E:10:00:01. A negative byte such
            // as -1 prints as FF, because the formatter treats a Byte as unsigned for %X.
            return hardware.joinToString(":") { String.format("%02X", it) }
        }
        @Suppress("DEPRECATION")
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        return wifi?.connectionInfo?.macAddress ?: ""
    }

    /**
     * 手机品牌，大写（如 XIAOMI、HUAWEI、HONOR、OPPO、VIVO）。
     */
    fun getDeviceBrand(): String {
        // Locale.ROOT keeps the upper-casing independent of the device language, so the same brand
        // always yields the same string to compare against fixed upper-case names.
        return Build.BRAND.uppercase(Locale.ROOT)
    }

    /**
     * 平板：屏幕尺寸为 large 及以上。
     */
    fun isTablet(context: Context): Boolean {
        // The mask keeps only the size bits of screenLayout. The size constants rise from small to
        // normal to large to xlarge, so the test holds for large and xlarge screens and fails for
        // an undefined size of 0.
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * These wrappers only fix the market package and ignore openAppMarket's Boolean, so their
     * callers cannot tell whether any app opened.
     */
    fun openXiaomiAppMarket(activity: Activity, packageName: String) {
        openAppMarket(activity, packageName, "com.xiaomi.market")
    }

    fun openHuaweiAppMarket(activity: Activity, packageName: String) {
        openAppMarket(activity, packageName, "com.huawei.appmarket")
    }

    fun openOppoAppMarket(activity: Activity, packageName: String) {
        openAppMarket(activity, packageName, "com.heytap.market")
    }

    fun openVivoAppMarket(activity: Activity, packageName: String) {
        openAppMarket(activity, packageName, "com.bbk.appstore")
    }

    /**
     * 荣耀机型先找荣耀应用市场，没有时用华为应用市场。
     */
    fun openHonorOrHuaweiMarket(activity: Activity, packageName: String) {
        // openAppMarket returns false only when neither its targeted attempt nor its untargeted
        // retry found an activity, and only then is the second market tried.
        if (!openAppMarket(activity, packageName, "com.hihonor.appmarket")) {
            openHuaweiAppMarket(activity, packageName)
        }
    }

    /**
     * 打开指定应用市场的本应用详情页；该市场未安装时交给任一能处理 market:// 的应用。
     * @return 是否有应用接下了这个跳转
     */
    private fun openAppMarket(activity: Activity, packageName: String, marketPackage: String): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setPackage(marketPackage)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            intent.setPackage(null)
            try {
                activity.startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
    }
}
