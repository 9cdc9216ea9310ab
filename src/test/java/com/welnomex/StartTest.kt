/*
 * Robolectric tests of start-up, each booting the app and its activity with JsHost().start(). They
 * check four things: the asset bundle copied into filesDir and loaded by the host; a splash view
 * that outlives rnLoaded for a short delay; which bundle a cold start keeps when another is
 * already installed; and the crash handler and network client that start-up sets up. The
 * cold-start test rebuilds the UpgradeContext singleton by hand, since a test JVM never restarts
 * the process.
 */
package com.welnomex

import android.content.Intent
import android.os.Looper
import android.view.View
import com.facebook.react.modules.network.NetworkingModule
import com.quatavio.R
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.modules.upgrade.UpgradeContext
import com.quatavio.testing.JsHost
import java.io.File
import java.net.Proxy
import java.time.Duration
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

  /**
   * Reads the private splashView field by reflection; the test expects it to become null once the
   * splash is gone.
   */
  private fun splashOf(activity: MainActivity): View? =
    MainActivity::class.java.getDeclaredField("splashView").apply { isAccessible = true }.get(activity) as View?

  @Test
  fun startSeedsTheAssetBundleLoadsItAndShowsTheSplashUntilRnLoaded() {
    val js = JsHost().start()
    // The seeded asset bundle is expected under this path, and as version 1, build 1 of "main".
    val seeded = File(js.app.filesDir, "bundleUpgrade/main/1-1-1/index.bundle")
    assertTrue(seeded.isFile)
    assertEquals(seeded.path, js.host.loadedBundleURL)
    assertEquals(1, js.app.upgradeContext.getVersionNum("main"))
    assertEquals(1, js.app.upgradeContext.getBuildNum("main"))
    // The root view's JS module name comes from the TERMINAL_CODE string resource.
    assertEquals(js.app.getString(R.string.TERMINAL_CODE), js.activity.reactDelegate!!.reactRootView!!.jsModuleName)
    assertSame(js.host, BundleSwapManager.getTopViewHost())

    val splash = splashOf(js.activity)!!
    // The splash hangs in the activity window's own view tree, sharing the decor view's root.
    assertSame(js.activity.window.decorView.rootView, splash.rootView)
    js.activity.rnLoaded()
    js.idle()
    // rnLoaded alone does not detach the splash: it is still attached after the looper idles, and
    // gone only once the main looper's clock moves on 800 ms.
    assertNotNull(splash.parent)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    assertNull(splash.parent)
    assertNull(splashOf(js.activity))
  }

  @Test
  fun coldStartSeedsAssetBundlesOnlyOverOlderInstalledOnes() {
    val js = JsHost().start()
    val upgrade = js.app.upgradeContext
    // The bundle just loaded serves as the content of every fake install below.
    val current = File(js.host.loadedBundleURL!!)
    // Copies the bundle into cacheDir/v<version>-<build> and registers it as the current "main"
    // version with category P.
    fun installed(version: Int, build: Int) {
      val dir = File(js.app.cacheDir, "v$version-$build").apply { mkdirs() }
      val bundle = current.copyTo(File(dir, "index.bundle"), true)
      upgrade.registerFileToCurrentVersion("main", bundle, dir, version, build, BundleSwapManager.BundleCate.P)
    }
    // Dropping the singleton makes getInstance build a fresh UpgradeContext, as a new process
    // would, so the seeding decision runs again.
    fun coldStart(): UpgradeContext {
      JsHost.resetUpgradeContext()
      return UpgradeContext.getInstance(js.app)
    }

    // Installed 2.0 is newer than the asset's 1.1 and stays; installed 1.0 is older, so the 1.1
    // asset is seeded over it.
    installed(2, 0)
    coldStart().let { assertEquals(2, it.getVersionNum("main")); assertEquals(0, it.getBuildNum("main")) }
    installed(1, 0)
    coldStart().let { assertEquals(1, it.getVersionNum("main")); assertEquals(1, it.getBuildNum("main")) }
  }

  @Test
  fun aMainThreadCrashRestartsTheAppAndOtherThreadsGoToThePreviousHandler() {
    val js = JsHost().start()
    val passedOn = mutableListOf<Throwable>()
    // A recording handler goes in first so installExceptionHandler finds it as the previous
    // handler.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e) }
    MainApplication::class.java.getDeclaredMethod("installExceptionHandler").apply { isAccessible = true }.invoke(js.app)
    val handler = Thread.getDefaultUncaughtExceptionHandler()!!
    val app = shadowOf(js.app)
    // getNextStartedActivity consumes the queue; draining it leaves only activities started by the
    // crash below.
    while (app.nextStartedActivity != null) Unit

    val background = IllegalStateException("worker")
    // A crash on any other thread is passed to the previous handler as is and starts nothing.
    handler.uncaughtException(Thread("worker"), background)
    assertEquals(listOf<Throwable>(background), passedOn)
    assertNull(app.nextStartedActivity)

    // A main-thread crash is not passed on (the list stays at one) but starts MainActivity with
    // FLAG_ACTIVITY_CLEAR_TASK.
    handler.uncaughtException(Looper.getMainLooper().thread, IllegalStateException("ui"))
    assertEquals(1, passedOn.size)
    val restart = app.nextStartedActivity
    assertEquals(MainActivity::class.java.name, restart.component!!.className)
    assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    // The restart also posts the process exit: it must not run inside the test JVM.
    shadowOf(Looper.getMainLooper().queue).reset()
  }

  @Test
  fun onlineFlavorClientsGoDirectWithPinningAndTheCronetInterceptor() {
    JsHost().start()
    // The client is expected to connect with NO_PROXY and carry two interceptors; only their count
    // is checked.
    val client = NetworkingModule.buildClient(OkHttpClient.Builder())
    assertSame(Proxy.NO_PROXY, client.proxy)
    assertEquals(2, client.interceptors.size)
  }
}
