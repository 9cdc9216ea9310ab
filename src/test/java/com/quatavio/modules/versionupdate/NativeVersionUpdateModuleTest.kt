/*
 * Exercises NativeVersionUpdateModule's APK update flow under Robolectric against a loopback
 * HttpServer that serves a fixed 300,000-byte APK and records the Range header of every request.
 * The server can be told to fail with a status, to ignore Range, or to stall partway through the
 * body. updateLatest() calls the module from JS, then hands the started-service intent to the one
 * UpdateService instance that setUp wired for both start and bind, so the dialog, download,
 * notification and install intents can be checked. Tests set the volatile server options before
 * the first request, and waitFor polls while idling the looper because downloads finish on other
 * threads.
 */
package com.quatavio.modules.versionupdate

import android.Manifest
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import com.quatavio.base.utils.DateUtil
import com.quatavio.testing.JsHost
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeVersionUpdateModuleTest {
    private lateinit var js: JsHost
    private lateinit var m: NativeVersionUpdateModule
    private lateinit var service: ServiceController<UpdateService>
    private lateinit var server: HttpServer

    /**
     * Byte i is i mod 251, so byte 251 is 0 again; a truncated or shifted copy of the file fails
     * assertArrayEquals.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Synchronized because the server's pool threads append to it while the test thread reads it.
     */
    private val ranges = Collections.synchronizedList(mutableListOf<String?>())
    /**
     * These are volatile because handler threads read the values after the test thread sets them;
     * a status other than 200 answers with no body.
     */
    @Volatile private var status = 200
    /**
     * Stays closed until tearDown, so a stalled response remains open; a stallAfter of -1 turns
     * stalling off.
     */
    private val stall = CountDownLatch(1)
    @Volatile private var stallAfter = -1
    @Volatile private var ignoreRange = false

    private val apkDir get() = File(js.app.filesDir, "xmgjApkUpdate")
    private val url get() = "http://localhost:${server.address.port}/app.apk"

    @Before
    fun setUp() {
        // A local server for the APK: honours Range, can fail (status) or hold the body halfway.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // With a thread pool, a stalled response does not hold up later requests.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges.add(range)
            if (status != 200) {
                ex.sendResponseHeaders(status, -1)
                ex.close()
                return@createContext
            }
            // A header of "bytes=120000-" gives from = 120000; a missing header, or ignoreRange,
            // starts at 0.
            val from = if (ignoreRange) 0 else range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
            // A resumed request gets 206 with Content-Range, any other request gets 200; the
            // length is what remains, for example 180,000 bytes from offset 120,000.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (apk.size - from).toLong())
            ex.responseBody.use { out ->
                if (stallAfter >= 0) {
                    // Sends stallAfter bytes and then blocks, so the declared length is not
                    // reached while the test runs.
                    out.write(apk, from, stallAfter)
                    out.flush()
                    stall.await(20, TimeUnit.SECONDS)
                } else {
                    out.write(apk, from, apk.size - from)
                }
            }
        }
        server.start()

        js = JsHost().start()
        // Created as QuataVioPackage.getModule creates it.
        m = js.module<NativeVersionUpdateModule>("NativeVersionUpdateModule")
        shadowOf(js.app).grantPermissions(
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
        )
        // The system's part: one UpdateService instance takes both the start and the bind.
        service = Robolectric.buildService(UpdateService::class.java).create()
        // The bind returns the binder of the same instance that receives startCommand, so the
        // module and the service act on one object.
        shadowOf(js.app).setComponentNameAndServiceForBindService(
            ComponentName(js.app, UpdateService::class.java), service.get().onBind(null),
        )
    }

    @After
    fun tearDown() {
        stall.countDown()
        server.stop(0)
    }

    private fun updateLatest(apkUrl: String = url, force: Boolean = false, manual: Boolean = false, markets: String = "[]") {
        val options = """{"apkUrl":"$apkUrl","updateContent":"1. 修复已知问题","forceUpdate":$force,"manual":$manual,
            "versionName":"1.0.0","versionState":1,"versionMarkets":$markets}"""
        // A void method: JS gets no answer, so nothing is waited for.
        js.call(m, "updateLatest", "[$options]", timeoutMs = 0)
        // The system delivers the start to the service (Robolectric lists the bind's intent after it too).
        val started = shadowOf(js.app).nextStartedService
        // Clearing also removes the bind's intent, so the next call's nextStartedService is its
        // own start.
        shadowOf(js.app).clearStartedServices()
        // Delivers the start intent with flags 0 and start id 1, then idles so the dialog is
        // shown.
        service.withIntent(started).startCommand(0, 1)
        js.idle()
    }

    /**
     * Cast because every dialog checked here is the update dialog.
     */
    private fun dialog(): DownloadProgressDialog = ShadowDialog.getLatestDialog() as DownloadProgressDialog
    private fun views() = dialog().dialogDownloadProgressBinding!!

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted UI updates
     * arrive; the final assert fails the test on timeout.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < end) {
            js.idle()
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    /**
     * Reads the notification posted under id 469.
     */
    private fun notification(): Notification? =
        shadowOf(js.app.getSystemService(NotificationManager::class.java)).getNotification(469)

    private fun assertInstallIntent(intent: Intent) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is offered as a content URI under the file provider's files/xmgjApkUpdate path,
        // with read permission granted.
        assertEquals("content://com.quatavio.fileprovider/files/xmgjApkUpdate/app.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateLatestDownloadsTheApkAndOffersInstall() {
        updateLatest()
        assertTrue(dialog().isShowing)
        assertEquals("1. 修复已知问题", views().tvContent.text.toString())
        // The versionState of 1 from the options is kept by the module.
        assertEquals("1", js.call(m, "getVersionState").json())

        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }

        assertArrayEquals(apk, File(apkDir, "app.apk").readBytes())
        // When the download finishes, the progress bar hides and the install button shows.
        assertEquals(View.GONE, views().downloadProgress.visibility)
        assertEquals("下载完成", notification()!!.extras.getString(Notification.EXTRA_TITLE))
        assertInstallIntent(shadowOf(notification()!!.contentIntent).savedIntent)
        // Completion both attaches the install intent to the notification and starts it directly.
        assertInstallIntent(shadowOf(js.app).nextStartedActivity)
        // The dialog's install button offers it again.
        views().tvInstall.performClick()
        assertInstallIntent(shadowOf(js.app).nextStartedActivity)
    }

    @Test
    fun updateOpensThePhoneMakersMarketWhenItIsListed() {
        // When the phone's brand matches a listed marketCode, the update opens the app's store
        // page in that brand's market, and no request reaches the server.
        ShadowBuild.setBrand("Xiaomi")
        updateLatest(markets = """[{"marketCode":"HUAWEI"},{"marketCode":"XIAOMI"}]""")
        views().tvUpdate.performClick()

        val intent = shadowOf(js.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("market://details?id=com.quatavio", intent.data.toString())
        assertEquals("com.xiaomi.market", intent.`package`)
        assertTrue(ranges.isEmpty())
        // The next update lists only Huawei's market: this phone downloads the APK.
        updateLatest(markets = """[{"marketCode":"HUAWEI"}]""")
        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }
    }

    @Test
    fun cancelUpdateStopsTheDownloadAndTheService() {
        // Stalling after 100,000 of 300,000 bytes gives 100000 * 100 / 300000 = 33 once truncated.
        stallAfter = 100_000
        updateLatest()
        views().tvUpdate.performClick()
        // A third of the file has come: the dialog and the notification show it.
        waitFor { notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "下载进度:33%" }
        waitFor { views().downloadProgress.progress == 33 }
        assertEquals("正在努力下载(33%)...", views().tvProgress.text.toString())

        // cancelUpdate is void, so a timeout of 0 waits for no answer.
        js.call(m, "cancelUpdate", timeoutMs = 0)
        assertFalse(dialog().isShowing)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notification())
        // The cancelled call fails inside the download, which drops the partial file, and nothing is installed.
        waitFor { !File(apkDir, "app.apk").exists() }
        assertNull(shadowOf(js.app).nextStartedActivity)
    }

    @Test
    fun versionStateIsKeptForTheRunningVersionOnly() {
        // The state starts at 0, and only the update for versionName 1.0.0 is stored, so the 0.9.0
        // call leaves the state at 2.
        assertEquals("0", js.call(m, "getVersionState").json())
        js.call(m, "updateVersionState", """[{"versionName":"1.0.0","versionState":2}]""", timeoutMs = 0)
        js.call(m, "updateVersionState", """[{"versionName":"0.9.0","versionState":5}]""", timeoutMs = 0)
        assertEquals("2", js.call(m, "getVersionState").json())
    }

    @Test
    fun skipHidesTheDialogForTheRestOfTheDayUnlessForcedOrNew() {
        // A forced update hides the skip button.
        updateLatest(force = true)
        assertEquals(View.GONE, views().tvSkip.visibility)
        updateLatest()
        val skipped = dialog()
        skipped.dialogDownloadProgressBinding!!.tvSkip.performClick()
        assertFalse(skipped.isShowing)
        val prefs = js.app.getSharedPreferences(UpdateService.CHECK_VERSION_SP_NAME, Context.MODE_PRIVATE)
        // A skip records today's date under hintDate.
        assertEquals(DateUtil.getCurDate("yyyy-MM-dd"), prefs.getString("hintDate", null))

        // The same URL on the same day shows no new dialog, so the latest is still the skipped
        // one.
        updateLatest()
        assertTrue(ShadowDialog.getLatestDialog() === skipped)
        // A manual check shows the dialog even after a skip.
        updateLatest(manual = true)
        assertTrue(dialog().isShowing)
        // A changed apkUrl counts as a new update and opens a new dialog.
        updateLatest(apkUrl = "$url?v=2")
        assertTrue(dialog() !== skipped && dialog().isShowing)
    }

    @Test
    fun aPartialDownloadResumesWithRangeAndOtherFilesAreRemoved() {
        apkDir.mkdirs()
        // A 120,000-byte prefix of the APK sits beside an unrelated file in the download
        // directory.
        File(apkDir, "app.apk").writeBytes(apk.copyOf(120_000))
        File(apkDir, "old.apk").writeBytes(ByteArray(10))
        updateLatest()
        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }

        // The module first asks for bytes=0- and then resumes at the local length, 120000.
        assertEquals(listOf("bytes=0-", "bytes=120000-"), ranges.toList())
        assertArrayEquals(apk, File(apkDir, "app.apk").readBytes())
        assertFalse(File(apkDir, "old.apk").exists())
    }

    @Test
    fun aLocalFileThatIsCompleteIsKeptAndOneLongerIsFetchedAgain() {
        apkDir.mkdirs()
        File(apkDir, "app.apk").writeBytes(apk)
        updateLatest()
        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }
        // A complete local file needs only the one bytes=0- request.
        assertEquals(listOf("bytes=0-"), ranges.toList())

        ranges.clear()
        // The file is now 5 bytes longer than the APK, so it is not resumed; it is fetched again
        // from 0 and overwritten with the 300,000 served bytes.
        File(apkDir, "app.apk").writeBytes(apk + ByteArray(5))
        updateLatest()
        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }
        assertEquals(listOf("bytes=0-", "bytes=0-"), ranges.toList())
        assertArrayEquals(apk, File(apkDir, "app.apk").readBytes())
    }

    @Test
    fun aFailedDownloadShowsRetryAndTheRetryDownloads() {
        // The handler answers 404 with no body until the status is reset.
        status = 404
        updateLatest()
        views().tvUpdate.performClick()
        waitFor { views().tvUpdate.text.toString() == "下载失败，点击重试" }
        assertEquals("下载失败，请重试", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, views().tvUpdate.visibility)
        // After a failure, no download notification remains.
        assertNull(notification())

        // The same button retries, and this time the server answers 200.
        status = 200
        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }
        assertArrayEquals(apk, File(apkDir, "app.apk").readBytes())
    }

    @Test
    fun anEmptyLocalFileIsDownloadedWholeOnce() {
        apkDir.mkdirs()
        File(apkDir, "app.apk").writeBytes(ByteArray(0))
        updateLatest()
        views().tvUpdate.performClick()
        // The wait also ends on a second request, so a duplicate fetch fails the assert below
        // instead of timing out.
        waitFor { views().tvInstall.visibility == View.VISIBLE || ranges.size > 1 }

        assertEquals(listOf("bytes=0-"), ranges.toList())
        assertArrayEquals(apk, File(apkDir, "app.apk").readBytes())
    }

    @Test
    fun anApkUrlEndingInASlashDownloads() {
        // The path /dl/ ends in a slash; the server answers any path, so only how the module
        // handles the URL is tested.
        updateLatest(apkUrl = "http://127.0.0.1:${server.address.port}/dl/")
        views().tvUpdate.performClick()
        assertTrue(js.idleUntil(5_000) { views().tvInstall.visibility == View.VISIBLE })
        assertEquals(listOf("bytes=0-"), ranges.toList())
    }

    @Test
    fun aResumeAnsweredWithTheWholeFileRewritesItFromTheStart() {
        // The server answers a ranged request with 200 and the whole body, so the module must
        // rewrite from byte 0; appending would give 120,000 + 300,000 = 420,000 bytes.
        ignoreRange = true
        apkDir.mkdirs()
        File(apkDir, "app.apk").writeBytes(apk.copyOf(120_000))
        updateLatest()
        views().tvUpdate.performClick()
        waitFor { views().tvInstall.visibility == View.VISIBLE }

        assertEquals(listOf("bytes=0-", "bytes=120000-"), ranges.toList())
        assertArrayEquals(apk, File(apkDir, "app.apk").readBytes())
    }

    @Test
    fun invalidateUnbindsAfterRepeatedUpdates() {
        updateLatest()
        updateLatest(manual = true)
        // After two updateLatest calls, invalidate leaves no bound service connection.
        m.invalidate()
        assertTrue(shadowOf(js.app).boundServiceConnections.isEmpty())
    }
}
