/*
 * Drives several small native modules through JsHost, which finds a module by its registered name
 * and invokes a method with JSON-array arguments. Each call returns an Answer whose kind (resolve,
 * reject, return or pending) and value the tests check. Each test starts a fresh host in start().
 * Side effects are read from Robolectric's log shadow, the host's recorded events, the
 * ConfigStoreProvider singleton and app resources.
 */
package com.quatavio.modules

import android.util.Log
import com.quatavio.AppResourceIds
import com.quatavio.context.ConfigProvider
import com.quatavio.modules.configprovider.NativeConfigProviderModule
import com.quatavio.modules.eventemitter.NativeEventEmitterModule
import com.quatavio.modules.externalservice.NativeExternalServiceModule
import com.quatavio.modules.log.NativeLogModule
import com.quatavio.modules.networkaccess.NativeNetworkAccessCheckerModule
import com.quatavio.modules.statusbar.NativeStatusBarManagerModule
import com.quatavio.modules.window.NativeWindowModule
import com.quatavio.provider.ConfigStoreProvider
import com.quatavio.testing.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SmallModulesTest {
  private lateinit var js: JsHost

  @Before
  fun start() {
    js = JsHost().start()
  }

  @Test
  fun statusBarHeightIsTheSystemDimensionInPixels() {
    val answer = js.call(js.module<NativeStatusBarManagerModule>("NativeStatusBarManagerModule"), "getConstants")
    val res = js.context.resources
    // The expected height is the android package's status_bar_height dimen in pixels; asserting it
    // is positive keeps the test from passing when both sides read zero.
    val expected = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"))
    assertTrue(expected > 0)
    assertEquals(expected, answer.map.getInt("HEIGHT"))
  }

  @Test
  fun logInfoAndErrorReachLogcat() {
    val m = js.module<NativeLogModule>("NativeLogModule")
    js.call(m, "info", "[\"opened the cashier\"]", timeoutMs = 0)
    js.call(m, "error", "[\"print failed\"]", timeoutMs = 0)
    // Logs are matched as (priority, message) pairs, so info and error must each land at their own
    // level under the module's tag.
    val logs = ShadowLog.getLogsForTag("NativeLogModule").map { it.type to it.msg }
    assertTrue(logs.contains(Log.INFO to "opened the cashier"))
    assertTrue(logs.contains(Log.ERROR to "print failed"))
  }

  @Test
  fun sentEventReachesJsListeners() {
    val m = js.module<NativeEventEmitterModule>("NativeEventEmitterModule")
    js.call(m, "addListener", "[\"orderPaid\"]", timeoutMs = 0)
    val answer = js.call(m, "sendEvent", "[\"orderPaid\", {\"orderNo\": \"A1\", \"amount\": 12.5}]")
    js.call(m, "removeListeners", "[1]", timeoutMs = 0)
    assertEquals("resolve", answer.kind)
    assertNull(answer.value)
    // events holds (name, payload) pairs in arrival order. The payload is turned back into JSON
    // text for comparison, so the key order orderNo then amount and the number 12.5 must survive
    // the round trip.
    val (name, payload) = js.events.last()
    assertEquals("orderPaid", name)
    assertEquals("{\"orderNo\":\"A1\",\"amount\":12.5}", JsHost.toJson(payload).toString())
  }

  @Test
  fun nativeConfigIsFilledForTheAppAndCleared() {
    val m = js.module<NativeConfigProviderModule>("NativeConfigProviderModule")
    js.call(m, "fillNativeConfig", "[\"domainCertPinSha\", \"api.example.test@sha256/AAAA\"]", timeoutMs = 0)
    assertEquals("api.example.test@sha256/AAAA", ConfigStoreProvider.INSTANCE.getConfig("domainCertPinSha"))
    // a pair with a null side is dropped
    js.call(m, "fillNativeConfig", "[\"domainCertPinSha\", null]", timeoutMs = 0)
    assertEquals("api.example.test@sha256/AAAA", ConfigStoreProvider.INSTANCE.getConfig("domainCertPinSha"))
    // Clearing removes the entry stored earlier, so the key reads back as null.
    js.call(m, "clearNativeConfig", "[]", timeoutMs = 0)
    assertNull(ConfigStoreProvider.INSTANCE.getConfig("domainCertPinSha"))
  }

  @Test
  fun configsAndResourceValuesAnswerJs() {
    val m = js.module<NativeConfigProviderModule>("NativeConfigProviderModule")
    val configs = js.call(m, "getConfigs")
    assertEquals(
      js.context.getString(AppResourceIds.string.securityGuardObfuscatedToken),
      configs.map.getString("securityGuardObfuscatedToken")
    )
    // getResValue is synchronous: unknown names answer "", registered ones their string
    assertEquals(JsHost.Answer("return", ""), js.call(m, "getResValue", "[\"no_such_res\"]"))
    // Registering maps a JS-visible name to a resource id; after that, the same synchronous call
    // returns that resource's string.
    ConfigProvider.registerResValue("appName", AppResourceIds.string.app_name)
    assertEquals(js.context.getString(AppResourceIds.string.app_name), js.call(m, "getResValue", "[\"appName\"]").value)
  }

  @Test
  fun iosOnlyModulesAnswerAsTheFirstCommitHasThem() {
    // showWindow resolves 1, and each of the three network methods resolves an empty string.
    assertEquals(JsHost.Answer("resolve", 1), js.call(js.module<NativeWindowModule>("NativeWindowModule"), "showWindow", "[{}]"))
    val network = js.module<NativeNetworkAccessCheckerModule>("NativeNetworkAccessCheckerModule")
    for (method in listOf("isNetworkRestricted", "openAppSettings", "startMonitorNetworkPermission")) {
      assertEquals(JsHost.Answer("resolve", ""), js.call(network, method))
    }
    // empty on Android: the promise is never settled
    assertEquals("pending", js.call(js.module<NativeExternalServiceModule>("NativeExternalServiceModule"), "initIQKeyboardManager", timeoutMs = 0).kind)
  }
}
