/*
 * Exercises the hosting module, which switches among installed JS bundles and shows loading covers
 * over the activity. It also records which bundle to load at the next cold start and turns on
 * certificate pinning once the client is settled. Tests install a bundle through the upgrade
 * module, call hosting methods through JsHost, and check the shown React context,
 * BundleSwapManager's queue, the window's views and shared preferences. After a switch, calls are
 * made through a module built on the newly shown context.
 */
package com.quatavio.modules.hosting

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.network.NetworkingModule
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.modules.upgrade.NativeUpgradeModule
import com.quatavio.provider.ConfigStoreProvider
import com.quatavio.testing.JsHost
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeHostingModuleTest {
  private lateinit var js: JsHost
  private lateinit var h: NativeHostingModule

  @Before
  fun start() {
    js = JsHost().start()
    h = js.module<NativeHostingModule>("NativeHostingModule")
  }

  @After
  fun clearConfig() {
    // The config store is shared across tests, so the pin entry put by the last test is removed
    // here.
    ConfigStoreProvider.INSTANCE.clearConfigMap()
  }

  /** Installs a bundle of [code] (version 1-2) as JS's registerFileToCurrentVersion does. */
  private fun register(code: String, cate: String) {
    // Each code gets its own folder holding an entry file and a resource folder, whose paths go to
    // registerFileToCurrentVersion along with the category letter.
    val src = File(js.app.filesDir, "src-$code").apply { mkdirs() }
    val bundle = File(src, "index.js").apply { writeText("js of $code") }
    val res = File(src, "res").apply { mkdirs(); File(this, "r.txt").writeText(code) }
    js.call(js.module<NativeUpgradeModule>("NativeUpgradeModule"), "registerFileToCurrentVersion", """["$code", "$bundle", "$res", 1, 2, "$cate"]""")
  }

  /**
   * The context of whichever bundle the activity shows now, which changes after switchBundle.
   */
  private fun shown() = js.activity.reactDelegate!!.currentReactContext as ReactApplicationContext

  private fun decor() = js.activity.window.decorView as ViewGroup

  private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun switchBundleResolvesTrueOnceTheBundleIsShown() {
    register("shop", "N")

    val answer = js.call(h, "switchBundle", """["shop"]""")

    assertEquals("resolve true", "${answer.kind} ${answer.json()}")
    assertTrue(shown().sourceURL.endsWith("shop/1-1-2/index.bundle"))
    val upgrade = NativeUpgradeModule(shown())
    assertEquals("shop", js.call(upgrade, "currentBundleCode").value)
    assertEquals("main", js.call(upgrade, "preBundleCode").value)
    // Switching to the bundle already shown answers false, as does a code never installed.
    assertEquals("false", js.call(NativeHostingModule(shown()), "switchBundle", """["shop"]""").json())
    assertEquals("false", js.call(NativeHostingModule(shown()), "switchBundle", """["none"]""").json())
  }

  @Test
  fun miniLoadingShowsAnOverlayUntilClosed() {
    val content = js.activity.findViewById<ViewGroup>(android.R.id.content)
    val page = content.getChildAt(0)

    assertEquals("true", js.call(h, "showMiniLoading", """["game"]""").json())

    // The page is detached while the overlay takes its place as the content view's only child.
    assertNull(page.parent)
    assertEquals(1, content.childCount)
    assertEquals("true", js.call(h, "closeMiniLoading").json())
    assertSame(page, content.getChildAt(0))
    assertEquals(1, content.childCount)
    // A second close, with no overlay open, answers false.
    assertEquals("false", js.call(h, "closeMiniLoading").json())
  }

  @Test
  fun theLoadingCoverShowsUntilStopped() {
    val before = decor().childCount

    // Resolves with an empty value, and the cover is added at once as the last child of the decor
    // view.
    assertEquals("resolve ", js.call(h, "startBundleLoading").let { "${it.kind} ${it.value}" })

    assertEquals(before + 1, decor().childCount)
    val cover = decor().getChildAt(before) as ViewGroup
    assertTrue((cover.getChildAt(0) as ImageView).drawable != null)
    js.call(h, "stopBundleLoading")
    // Removal is not immediate; the test lets 100 ms of main-looper work run before checking.
    idleFor(100)
    assertNull(cover.parent)
  }

  @Test
  fun aStartRightAfterAStopKeepsTheCover() {
    val before = decor().childCount
    js.call(h, "startBundleLoading")
    js.call(h, "stopBundleLoading")
    js.call(h, "startBundleLoading")
    idleFor(100)
    // The second start comes before the removal ran, and it leaves exactly one cover rather than
    // none or two.
    assertEquals(before + 1, decor().childCount)

    // start then stop from RN's module thread: the stop still comes last
    thread { h.startBundleLoading(null); h.stopBundleLoading(null) }.join()
    idleFor(100)
    assertEquals(before, decor().childCount)
  }

  @Test
  fun clearBundleStackDestroysEveryBundleButTheShownOne() {
    register("shop", "N")
    js.call(js.module<NativeUpgradeModule>("NativeUpgradeModule"), "preloadBundle", """["shop"]""")
    // Preloading puts the bundle in the swap queue with its own React host, kept here to check
    // that it loses its context.
    val shop = BundleSwapManager.getQueueSnapshot().first { it.bundleCode == "shop" }.reactHost!!

    assertEquals("true", js.call(h, "clearBundleStack").json())
    js.call(h, "stopBundleLoading")

    assertEquals(listOf("main"), BundleSwapManager.getQueueSnapshot().map { it.bundleCode })
    assertNull(shop.currentReactContext)
    assertTrue(js.host.currentReactContext != null)
  }

  @Test
  fun theRegisteredPrimaryBundleIsLoadedAtTheNextColdStart() {
    register("shop", "P")
    js.call(h, "switchBundle", """["shop"]""")

    // Registered through the shop bundle's own shown context, so the call is accepted.
    assertEquals("true", js.call(NativeHostingModule(shown()), "registerRunningBundle", """["shop"]""").json())
    // After the restart the stored code decides which bundle the host loads.
    js.coldStart()

    assertTrue(js.host.loadedBundleURL!!.endsWith("shop/1-1-2/index.bundle"))
    assertEquals("shop", js.call(js.module<NativeUpgradeModule>("NativeUpgradeModule"), "runningBundleCode").value)
  }

  @Test
  fun aRegisterFromABundleNotShownIsIgnored() {
    register("shop", "P")

    js.call(h, "registerRunningBundle", """["shop"]""")

    val prefs = js.app.getSharedPreferences("bundleHosting", Context.MODE_PRIVATE)
    // h belongs to main while shop is not shown, so the preferences are not changed to shop.
    assertEquals("main", prefs.getString("runningBundleCode", null))
    assertNotEquals("shop", prefs.getString("lastLoadInBundleCode", null))
  }

  @Test
  fun aSettledClientGetsCertificatePinning() {
    ConfigStoreProvider.INSTANCE.putConfig("domainCertPinSha", "api.example.com@sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")
    // Before settling, built clients get no pins even with the config entry present.
    assertEquals(emptySet<CertificatePinner.Pin>(), NetworkingModule.buildClient(OkHttpClient.Builder()).certificatePinner.pins)

    assertEquals("true", js.call(h, "settleClientInitialized", "[true]").json())

    assertEquals("true", js.call(h, "isClientInitialized").json())
    val pins = NetworkingModule.buildClient(OkHttpClient.Builder()).certificatePinner.pins
    assertEquals(listOf("api.example.com"), pins.map { it.pattern })
  }
}
