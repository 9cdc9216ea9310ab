/*
 * Tests the one-pass module against device state set through Robolectric's TelephonyManager
 * shadow. SIM state, operator code and mobile data decide which error code a failing call rejects
 * with, while init and the UI configuration calls resolve true.
 */
package com.quatavio.modules.alionepass

import android.content.Context
import android.telephony.TelephonyManager
import com.quatavio.testing.JsHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAliOnePassModuleTest {
  private lateinit var js: JsHost
  private lateinit var telephony: org.robolectric.shadows.ShadowTelephonyManager

  @Before
  fun start() {
    js = JsHost().start()
    // The shadow wraps the same system service the app context hands out, so settings made in a
    // test are the ones the module reads.
    telephony = shadowOf(js.app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
  }

  @Test
  fun oneClickSignInIsUnavailableAndHandsOutNoToken() {
    telephony.setSimState(TelephonyManager.SIM_STATE_READY)
    telephony.setSimOperator("46000")
    telephony.setDataEnabled(true)
    val m = js.module<NativeAliOnePassModule>("NativeAliOnePassModule")
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "init", "[\"app-secret\"]"))
    assertEquals(JsHost.Answer("resolve", "CMCC"), js.call(m, "getOperatorType"))
    // Even with a ready SIM, operator 46000 and data on, checkEnvAvailable resolves false and
    // onePass rejects with code 600013, so no token is handed out.
    assertEquals(JsHost.Answer("resolve", false), js.call(m, "checkEnvAvailable"))
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "setUIConfig", "[{\"navText\": \"登录\"}]"))
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "setDialogUIConfig", "[{\"width\": 300}]"))
    val token = js.call(m, "onePass")
    assertEquals("reject", token.kind)
    assertEquals("600013", token.map.getString("code"))
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "quitLoginPage"))
  }

  @Test
  fun failuresCarryTheReasonOfTheDevice() {
    val m = js.module<NativeAliOnePassModule>("NativeAliOnePassModule")
    telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
    telephony.setSimOperator("")
    // With the SIM absent, prefetch rejects with 600007 and the operator type is empty. Once the
    // SIM is ready but data is off, onePass rejects with 600008 instead.
    assertEquals("600007", js.call(m, "prefetch").map.getString("code"))
    assertEquals(JsHost.Answer("resolve", ""), js.call(m, "getOperatorType"))
    telephony.setSimState(TelephonyManager.SIM_STATE_READY)
    telephony.setDataEnabled(false)
    assertEquals("600008", js.call(m, "onePass").map.getString("code"))
  }
}
