/*
 * Tests the bundle switching of NativeUpgradeModule. Bundles registered under the app's files are
 * preloaded into their own React hosts, which BundleSwapManager keeps in a queue. Swapping puts
 * one host's view into MainActivity and sends swap events to both the leaving and the arriving JS.
 * Normal bundles (cate N) replace the shown one, while mini bundles (M) open over it and close
 * back to it. A full queue evicts the bundle shown longest ago, broadcasts reach the other
 * bundles, and loadUpgrade swaps main to a staged newer build. Because the front host changes,
 * follow-up calls go through a new NativeUpgradeModule on shown().
 */
package com.quatavio.modules.upgrade

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.runtime.ReactHostImpl
import com.quatavio.testing.JsHost
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BundleSwitchTest {
  private lateinit var js: JsHost
  private lateinit var m: NativeUpgradeModule

  @Before
  fun start() {
    js = JsHost().start()
    m = js.module<NativeUpgradeModule>("NativeUpgradeModule")
  }

  /** Installs a bundle of [code] (version 1-2) as JS's registerFileToCurrentVersion does. */
  private fun register(code: String, cate: String) {
    // Lays out src-<code> holding index.js and res/r.txt, then registers them at version 1, build
    // 2 with the given cate.
    val src = File(js.app.filesDir, "src-$code").apply { mkdirs() }
    val js1 = File(src, "index.js").apply { writeText("js of $code") }
    val res = File(src, "res").apply { mkdirs(); File(this, "r.txt").writeText(code) }
    js.call(m, "registerFileToCurrentVersion", """["$code", "$js1", "$res", 1, 2, "$cate"]""")
  }

  private fun queued(): List<String> = BundleSwapManager.getQueueSnapshot().map { it.bundleCode }

  /**
   * Throws if the code is not queued or its host is null.
   */
  private fun hostOf(code: String) = BundleSwapManager.getQueueSnapshot().first { it.bundleCode == code }.reactHost!!

  /** The context of the host MainActivity shows: the JS that calls next. */
  private fun shown() = js.shown as ReactApplicationContext

  /**
   * The first child of the content view is the root the activity currently shows.
   */
  private fun content(): View = js.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

  /**
   * Counts recorded events of name whose payload, converted by JsHost.toJson, has the given
   * bundleCode.
   */
  private fun events(name: String, code: String) =
    js.events.count { it.first == name && JSONObject(JsHost.toJson(it.second).toString()).getString("bundleCode") == code }

  /**
   * The view itself followed by all its descendants, depth-first.
   */
  private fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

  @Test
  fun loadSwapBundleShowsTheBundleInTheActivity() {
    register("shop", "N")
    val mainRoot = content()
    assertEquals("true", js.call(m, "preloadBundle", """["shop"]""").json())
    // Listening to shop's context records the events sent to shop's JS as well as main's.
    js.listen(hostOf("shop").currentReactContext!!)

    val answer = js.call(m, "loadSwapBundle", """["shop"]""")

    assertEquals("resolve true", "${answer.kind} ${answer.json()}")
    assertTrue(shown().sourceURL.endsWith("shop/1-1-2/index.bundle"))
    assertNotSame(mainRoot, content())
    // The leaving main gets swap_waiting, swap_begin and swap_end once each; the arriving shop
    // gets swap_prepare and swap_finish.
    assertEquals(listOf(1, 1, 1), listOf("swap_waiting", "swap_begin", "swap_end").map { events(it, "main") })
    assertEquals(listOf(1, 1), listOf("swap_prepare", "swap_finish").map { events(it, "shop") })
    // Asked through a module on the shown context, the top cate is shop's N.
    assertEquals("N", js.call(NativeUpgradeModule(shown()), "getTopBundleCate").value)
    // the default (assets) bundle leaves for good: its host is gone
    assertEquals(listOf("shop"), queued())
    assertNull(js.host.currentReactContext)
  }

  @Test
  fun loadSwapBundleWithNoActivityLeftRejects() {
    register("shop", "N")
    // Destroys the host activity, so there is nowhere left to show a bundle.
    js.activityController.pause().stop().destroy()
    js.idle()

    val answer = js.call(m, "loadSwapBundle", """["shop"]""")

    assertEquals("reject", answer.kind)
  }

  @Test
  fun aMiniBundleOpensOverThePageAndClosesBackToIt() {
    register("game", "M")
    val mainRoot = content()

    assertEquals("true", js.call(m, "loadSwapBundle", """["game"]""").json())

    assertEquals("true", js.call(m, "isCurrentMiniBundle").json())
    assertEquals("M", js.call(m, "getTopBundleCate").value)
    val overlay = content()
    // The main root is detached while the mini bundle shows over the page.
    assertNull(mainRoot.parent)
    // configureMiniHeader is answered synchronously, hence the kind return.
    assertEquals("return", js.call(m, "configureMiniHeader", """["Game", "#112233", false]""").kind)
    assertTrue(overlay.descendants().any { it is TextView && it.text == "Game" })
    assertTrue(overlay.descendants().any { it is ImageView })
    js.call(m, "stopMiniLoading")
    // After stopMiniLoading the overlay holds no ImageView.
    assertFalse(overlay.descendants().any { it is ImageView })
    js.call(m, "setMiniEdgeSwipeEnabled", "[true]")

    assertEquals("true", js.call(m, "destroyMiniIfShowing").json())

    // Closing the mini restores the very same root view instance rather than a rebuilt one.
    assertSame(mainRoot, content())
    assertEquals(1, events("mini_close", "main"))
    assertEquals("false", js.call(m, "isCurrentMiniBundle").json())
    // The mini bundle leaves the queue when it closes.
    assertEquals(listOf("main"), queued())
  }

  @Test
  fun backAndCloseOnNormalBundlesReturnToTheOneUnderneath() {
    register("cart", "N")
    register("shop", "N")
    js.call(m, "loadSwapBundle", """["cart"]""")
    val cartRoot = content()
    // The second swap is requested by cart's JS, now in front.
    js.call(NativeUpgradeModule(shown()), "loadSwapBundle", """["shop"]""")
    val shop = NativeUpgradeModule(shown())

    assertEquals("true", js.call(shop, "swapToNextNonMiniOnBack").json())

    assertSame(cartRoot, content())
    assertTrue(shown().sourceURL.endsWith("cart/1-1-2/index.bundle"))
    // The shop module answers cart, so currentBundleCode reports the bundle shown rather than the
    // module's own.
    assertEquals("cart", js.call(shop, "currentBundleCode").value)
    assertEquals("true", js.call(NativeUpgradeModule(shown()), "closeTopBundle", """["N"]""").json())
    assertTrue(shown().sourceURL.endsWith("shop/1-1-2/index.bundle"))
    // Closing cart returns to shop, and only shop remains queued.
    assertEquals(listOf("shop"), queued())
  }

  @Test
  fun aNewNormalBundleInAFullQueueEvictsTheOneShownLongestAgo() {
    for (code in listOf("a", "b", "c")) register(code, "N")
    js.call(m, "preloadBundle", """["a"]""")
    // Advancing the clock 10 ms between preloads gives each bundle a later time, so the eviction
    // order is unambiguous.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    js.call(m, "preloadBundle", """["b"]""")
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    js.call(m, "preloadBundle", """["c"]""")

    // With main, a and b queued, adding c drops a, the earliest.
    assertEquals(listOf("c", "b", "main"), queued())
  }

  @Test
  fun aBroadcastReachesEveryOtherBundle() {
    register("shop", "N")
    js.call(m, "preloadBundle", """["shop"]""")
    js.listen(hostOf("shop").currentReactContext!!)

    js.call(m, "broadcastBundleEvent", """["cart_changed", {"count": 2}]""")

    val sent = js.events.filter { it.first == "bundle_broadcast" }
    // Exactly one event is recorded: shop receives it and the sending main does not.
    assertEquals(1, sent.size)
    val event = JSONObject(JsHost.toJson(sent[0].second).toString())
    assertEquals("cart_changed", event.getString("eventName"))
    assertEquals(2, event.getJSONObject("payload").getInt("count"))
    assertEquals("main", event.getString("sourceBundleCode"))
  }

  @Test
  fun loadUpgradeSwapsToTheNewVersionAndReportsUpgradeFinish() {
    // Stages main 1-1 from assets; the returned JSON is passed unchanged to markUpgradeMeta.
    val staged = js.call(m, "fetchBundleFileFromAssets", """["main", 1, 1]""").json()
    val options = """{"toId": "u", "toVersionNum": 1, "toBuildNum": 2, "toBundleCate": "P", "toMustUpdate": 0,
      "versionNum": 1, "buildNum": 1, "useDiff": false}"""
    // The meta targets build 2 of version 1.
    js.call(m, "markUpgradeMeta", """["main", $options, $staged]""")
    js.call(m, "preloadBundle", """["main"]""")
    val next = hostOf("main") as ReactHostImpl
    js.listen(next.currentReactContext!!)

    // loadUpgrade resolves with an empty value before the swap completes.
    assertEquals("resolve ", js.call(m, "loadUpgrade", """["main"]""").let { "${it.kind} ${it.value}" })

    // upgrade_finish is sent asynchronously, so the test idles until it appears.
    assertTrue(js.idleUntil { js.events.any { it.first == "upgrade_finish" } })
    assertTrue(next.loadedBundleURL!!.endsWith("main/1-1-2/index.bundle"))
    // After the upgrade, the new host's context is the one shown.
    assertSame(next.currentReactContext, shown())
    val finish = JSONObject(JsHost.toJson(js.events.first { it.first == "upgrade_finish" }.second).toString())
    assertEquals(2, finish.getInt("buildNum"))
    assertEquals("2", js.call(NativeUpgradeModule(shown()), "getBuildNum", """["main"]""").json())
  }
}
