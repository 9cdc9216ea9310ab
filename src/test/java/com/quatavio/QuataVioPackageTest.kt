/*
 * Checks that QuataVioPackage declares 25 module names and that each one resolves through a
 * started JsHost's registry. Each resolved module must report that name and have a class named the
 * same or with a Manager suffix. It also checks that three view managers resolve by name.
 */
package com.quatavio

import com.quatavio.testing.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuataVioPackageTest {

  @Test
  fun everyNameThePackageDeclaresResolvesFromTheRunningHostToItsClass() {
    val js = JsHost().start()
    val names = QuataVioPackage().reactModuleInfoProvider.reactModuleInfos.keys
    assertEquals(25, names.size)
    for (name in names) {
      val module = js.registry.getModule(name)
      assertEquals(name, module?.name)
      assertTrue(name, module!!.javaClass.simpleName.let { it == name || it == name + "Manager" })
    }
    for (view in listOf("QRCodeView", "TCFaceWebView", "HBoxScrollView")) {
      assertEquals(view, js.registry.getViewManager(view)?.name)
    }
  }
}
