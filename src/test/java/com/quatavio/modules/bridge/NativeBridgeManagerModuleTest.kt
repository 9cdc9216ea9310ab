/*
 * Tests the bridge module's constants, device and app info, splash removal, restart and exit
 * through JsHost; resolved() asserts a call resolved and returns its value. Device values are
 * planted through Robolectric's secure settings and Wi-Fi shadow, or computed from
 * java.net.NetworkInterface the same way the test expects the module to, so the IP and MAC
 * assertions hold whatever interfaces the machine running the test has.
 */
package com.quatavio.modules.bridge

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import com.quatavio.testing.JsHost
import com.welnomex.MainActivity
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeBridgeManagerModuleTest {
  private lateinit var js: JsHost
  private lateinit var b: NativeBridgeManagerModule

  @Before
  fun start() {
    js = JsHost().start()
    b = js.module<NativeBridgeManagerModule>("NativeBridgeManagerModule")
  }

  private fun resolved(method: String) = js.call(b, method).let { assertEquals("resolve", it.kind); it.value }

  @Test
  fun theEnvironmentIsExportedAsConstants() {
    val constants = js.call(b, "getConstants").map

    assertEquals("http://localhost:8080/", constants.getString("ENV_API_URL"))
    assertEquals("online", constants.getString("FLAVOR_ENV"))
    assertEquals(true, constants.getBoolean("HOSTING_MODE"))
    assertEquals("QuataVio", constants.getString("TERMINAL_CODE"))
    assertEquals("main", constants.getString("ASSETS_BUNDLE_CODE"))
    assertEquals("local-native-signature", constants.getString("NATIVE_SIGNATURE"))
    assertEquals(false, constants.getBoolean("NATIVE_DEV_MODE"))
    assertEquals(false, constants.getBoolean("DEBUG_MODE"))
    assertEquals("online", resolved("getFlavorEnv"))
  }

  @Test
  fun systemInfoDescribesDeviceAndApp() {
    val info = js.call(b, "getSystemInfo").map

    assertEquals("android", info.getString("os"))
    assertEquals(Build.MODEL, info.getString("model"))
    assertEquals("${Build.VERSION.SDK_INT}", info.getString("sysSdkVersionNum"))
    assertEquals("1.0.0", info.getString("appVersion"))
    assertEquals("1", info.getString("appVersionCode"))
  }

  @Test
  fun deviceIdIpAndMacComeFromTheDevice() {
    Settings.Secure.putString(js.app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    val wifi = js.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    shadowOf(wifi.connectionInfo).setMacAddress("02:11:22:33:44:55")

    assertEquals("a1b2c3d4e5f60718", resolved("getDeviceId"))
    // Expected IP: the first non-loopback IPv4 address across all interfaces, or an empty string
    // when there is none.
    val addresses = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
      .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }
    assertEquals(addresses.firstOrNull() ?: "", resolved("getIp"))
    // Expected MAC: wlan0's hardware address as colon-separated upper-case hex pairs when such an
    // interface exists; otherwise it is the address planted on the Wi-Fi connection info.
    val wlan = NetworkInterface.getNetworkInterfaces().toList().firstOrNull { it.name == "wlan0" }?.hardwareAddress
    assertEquals(wlan?.joinToString(":") { "%02X".format(it) } ?: "02:11:22:33:44:55", resolved("getMac"))
  }

  @Test
  fun rnloadedRemovesTheSplashNoSoonerThan800MsAfterItShowed() {
    // Reads a private field of the main activity by reflection, so splashView and startTime must
    // keep these names for the test to run.
    fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(js.activity)
    val splash = field("splashView") as View
    val shownAt = field("startTime") as Long
    assertNotNull(splash.parent)

    assertEquals("", resolved("rnloaded"))
    // The wait is computed against SystemClock.elapsedRealtime, the clock startTime is compared
    // with. Reaching 799 ms after startTime leaves the splash attached, and one more millisecond
    // removes it, which pins removal to 800 ms after it showed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shownAt + 799 - SystemClock.elapsedRealtime()))
    assertNotNull(splash.parent)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))

    assertNull(splash.parent)
  }

  @Test
  fun restartAppLaunchesTheMainActivityInAFreshTask() {
    assertEquals("", resolved("restartAPP"))

    val intent = shadowOf(js.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, intent.component!!.className)
    // FLAG_ACTIVITY_CLEAR_TASK must be among the intent's flags; other flags may be set as well.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
  }

  @Test
  fun exitAppFinishesEveryActivity() {
    assertEquals("", resolved("exitApp"))

    assertTrue(js.activity.isFinishing)
    // openSettings still resolves an empty string after the activity is finishing.
    assertEquals("", resolved("openSettings"))
  }
}
