/*
 * Drives NativeUpgradeModule through JsHost calls that take a JSON argument array and checks how
 * update bundles are downloaded, checked against a SHA-1 digest, staged into version directories
 * such as 1-1-2 under bundleUpgrade/main, registered, patched, and then kept or rolled back across
 * cold starts. Each test starts a fresh host in start(), so the module begins with the seeded main
 * bundle at version 1 build 1, which theSeededBundleReportsItsState pins down. Tests build their
 * own inputs: zip() packs text entries, serve() exposes them over a loopback HttpServer that
 * stop() shuts down, and options() builds the update descriptor.
 */
package com.quatavio.modules.upgrade

import com.quatavio.context.DispatcherTaskScope
import com.quatavio.testing.JsHost
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeUpgradeModuleTest {
  private lateinit var js: JsHost
  private lateinit var m: NativeUpgradeModule
  /**
   * Set only by serve() and nullable, so stop() does nothing in tests that never start a server.
   */
  private var server: HttpServer? = null

  @Before
  fun start() {
    js = JsHost().start()
    m = js.module<NativeUpgradeModule>("NativeUpgradeModule")
  }

  @After
  fun stop() {
    server?.stop(0)
  }

  /**
   * Root of main's installed versions; the assertions expect each version directory to hold
   * index.bundle plus the resource files.
   */
  private val upgradeDir get() = File(js.app.filesDir, "bundleUpgrade/main")

  /**
   * Builds an in-memory archive whose entries hold the given text; use closes the ZipOutputStream
   * before toByteArray, so the archive's central directory is written before the bytes are read.
   */
  private fun zip(vararg entries: Pair<String, String>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { z ->
      for ((name, text) in entries) {
        z.putNextEntry(ZipEntry(name))
        z.write(text.toByteArray())
        z.closeEntry()
      }
    }
    return out.toByteArray()
  }

  /** A local server for the test: each path answers its bytes (chunked: without a length); others 404. */
  private fun serve(files: Map<String, ByteArray>, chunked: Boolean = false): String {
    // Port 0 lets the system pick a free port, which the returned base URL reads back from
    // s.address.
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { ex ->
      val body = files[ex.requestURI.path]
      if (body == null) {
        // A length of -1 sends the 404 with no body.
        ex.sendResponseHeaders(404, -1)
      } else {
        // HttpServer treats a length of 0 as chunked transfer, so the client gets no
        // Content-Length; otherwise it gets the exact byte count.
        ex.sendResponseHeaders(200, if (chunked) 0 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
      }
      ex.close()
    }
    s.start()
    server = s
    return "http://127.0.0.1:${s.address.port}"
  }

  /**
   * Gives the lowercase hex form that options() passes as fullBundleDigest; each byte becomes two
   * digits, for example 0x0a becomes 0a.
   */
  private fun sha1(text: String): String =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

  /** The update descriptor JS hands over (UpdateOptions). */
  private fun options(version: Int, build: Int, digest: String?, useDiff: Boolean = false): String =
    JSONObject()
      .put("toId", "u1").put("toVersionNum", version).put("toBuildNum", build)
      .put("toBundleCate", "P").put("toBundleAttr", "").put("toDeployNote", "fixes").put("toMustUpdate", 1)
      .put("versionSha1", "").put("versionNum", 1).put("buildNum", 1)
      .put("fullFileId", "f1").put("fullFileLength", 10).put("fullBundleDigest", digest ?: JSONObject.NULL)
      .put("useDiff", useDiff).put("fullResFileId", "r1").put("fullResFileLength", 10)
      .toString()

  /**
   * Fetches full.zip and res.zip for bundle main from the given base; the tests read bundlePath
   * and downloadDir from the resolved map.
   */
  private fun download(base: String) =
    js.call(m, "downloadBundleFile", """["main", "$base/full.zip", "full.bundle", "$base/res.zip"]""")

  /**
   * The full archive holds the text "next js", whose digest the happy-path test passes, and the
   * resource archive holds assets/app.json.
   */
  private val updateFiles = mapOf(
    "/full.zip" to zip("index.android.full.bundle" to "next js"),
    "/res.zip" to zip("assets/app.json" to "{\"v\":2}"),
  )

  /** The asset bundle B0-1-1-P staged as JS's file map. */
  private fun stageFromAssets(): JSONObject = js.call(m, "fetchBundleFileFromAssets", """["main", 1, 1]""").map

  /** Waits until the tasks queued so far on the single-task scope (markEndUpgrade's) have run. */
  private fun drainSingleScope() {
    // The latch opens only when this marker task runs on the scope; the assert fails the test if
    // that takes more than five seconds.
    val done = CountDownLatch(1)
    DispatcherTaskScope.single().launch { done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  @Test
  fun downloadedUpdateIsStagedAsTheNextVersion() {
    val files = download(serve(updateFiles))
    assertEquals("resolve", files.kind)
    assertEquals("next js", File(files.map.getString("bundlePath")).readText())

    // The digest matches the downloaded text, so the bundle is accepted; version 1 with build 2
    // from options() leads to the directory 1-1-2.
    val marked = js.call(m, "markUpgradeMeta", """["main", ${options(1, 2, sha1("next js"))}, ${files.json()}]""")

    assertEquals("resolve true", "${marked.kind} ${marked.json()}")
    assertEquals("next js", File(upgradeDir, "1-1-2/index.bundle").readText())
    assertEquals("{\"v\":2}", File(upgradeDir, "1-1-2/assets/app.json").readText())
    // Once the mark succeeds, the temporary download directory is gone.
    assertFalse(File(files.map.getString("downloadDir")).exists())
    val meta = js.call(m, "getUpgradeMeta", """["main"]""").map
    assertTrue(meta.getBoolean("upgradeExists"))
    assertTrue(meta.getBoolean("mustUpdate"))
    assertEquals("fixes", meta.getString("deployNote"))
    // nextBuildNum echoes toBuildNum, which is 2 here.
    assertEquals(2, meta.getInt("nextBuildNum"))
  }

  @Test
  fun aBundleWhoseDigestDiffersIsRefused() {
    val files = stageFromAssets()

    // The digest is of different text than the asset bundle's, so verification fails and nothing
    // is installed.
    val marked = js.call(m, "markUpgradeMeta", """["main", ${options(1, 2, sha1("other js"))}, $files]""")

    assertEquals("resolve false", "${marked.kind} ${marked.json()}")
    assertFalse(File(upgradeDir, "1-1-2").exists())
    // Even a refused bundle has its staged file deleted.
    assertFalse(File(files.getString("bundlePath")).exists())
    assertEquals(false, js.call(m, "getUpgradeMeta", """["main"]""").map.getBoolean("upgradeExists"))
  }

  @Test
  fun aFailedDownloadSettlesItsPromise() {
    // The server has no /gone.zip and answers 404; the promise still settles, resolving to null
    // instead of rejecting.
    val answer = js.call(m, "downloadBundleFile", """["main", "${serve(emptyMap())}/gone.zip", "full.bundle", "x"]""")

    assertEquals("resolve null", "${answer.kind} ${answer.json()}")
  }

  @Test
  fun aDownloadWithoutLengthIsReadToItsEnd() {
    // Chunked answers have no length, so the module must read until the stream ends.
    val files = download(serve(updateFiles, chunked = true))

    assertEquals("resolve", files.kind)
    assertEquals("next js", File(files.map.getString("bundlePath")).readText())
  }

  @Test
  fun anAssetBundleIsRegisteredAsTheCurrentVersion() {
    val files = stageFromAssets()
    // Build 9 is not the asset bundle's build 1, so nothing is staged and the call answers null.
    assertEquals("null", js.call(m, "fetchBundleFileFromAssets", """["main", 1, 9]""").json())

    // Registering build 3 with category P copies the bundle and its resources into 1-1-3, and
    // getBuildNum then reports 3.
    val answer = js.call(m, "registerFileToCurrentVersion",
      """["main", "${files.getString("bundlePath")}", "${files.getString("resPath")}", 1, 3, "P"]""")

    assertEquals("resolve ", "${answer.kind} ${answer.value}")
    assertEquals("3", js.call(m, "getBuildNum", """["main"]""").json())
    assertEquals("P", js.call(m, "getBundleCate", """["main"]""").value)
    assertTrue(File(upgradeDir, "1-1-3/index.bundle").isFile)
    assertTrue(File(upgradeDir, "1-1-3/assets/app.json").isFile)
  }

  @Test
  fun diffMetaPointsFromTheCurrentVersionToPatchedOutput() {
    // With useDiff true, the module points the patch from the current version 1-1-1 to outputs
    // under _patched.
    val meta = js.call(m, "fetchUpdateDiffMeta", """["main", ${options(1, 2, null, useDiff = true)}]""").map

    assertTrue(meta.getBoolean("diff"))
    assertEquals(File(upgradeDir, "1-1-1/index.bundle").path, meta.getString("originPath"))
    assertEquals(File(upgradeDir, "1-1-1").path, meta.getString("originResPath"))
    // outPath has a suffix after patched.bundle., so only its prefix is compared.
    assertTrue(meta.getString("outPath").startsWith(File(upgradeDir, "_patched/patched.bundle.").path))
    // The directory for patched resources already exists before any patching.
    assertTrue(File(meta.getString("outResPath")).isDirectory)
    // The same descriptor without useDiff reports diff false.
    assertEquals(false, js.call(m, "fetchUpdateDiffMeta", """["main", ${options(1, 2, null)}]""").map.getBoolean("diff"))
  }

  @Test
  fun resPatchKeepsTheOriginMinusDeletedFilesPlusAddedAndUpdatedOnes() {
    val base = File(js.app.filesDir, "patch")
    fun write(path: String, text: String) = File(base, path).apply { parentFile!!.mkdirs(); writeText(text) }
    write("origin/index.bundle", "js")
    write("origin/a.txt", "a")
    write("origin/b.txt", "b")
    write("origin/img/c.png", "c1")
    // DEL.txt lists b.txt for deletion, ADD brings img/d.png and UPDATE replaces img/c.png, so the
    // expected output is a.txt, img/c.png holding c2, and img/d.png.
    write("diff/res/DEL.txt", "b.txt\n")
    write("diff/res/ADD/img/d.png", "d")
    write("diff/res/UPDATE/img/c.png", "c2")

    val answer = js.call(m, "hdiffPatchRes", """["$base/origin", "$base/diff", "$base/out"]""")

    assertEquals("resolve ", "${answer.kind} ${answer.value}")
    val out = File(base, "out")
    // Origin's index.bundle does not appear in out: only resource files end up there.
    assertEquals(listOf("a.txt", "img/c.png", "img/d.png"), out.walk().filter { it.isFile }.map { it.relativeTo(out).path }.sorted().toList())
    assertEquals("c2", File(out, "img/c.png").readText())
    // A successful patch removes the diff directory.
    assertFalse(File(base, "diff").exists())
    // A null origin path rejects the call.
    assertEquals("reject", js.call(m, "hdiffPatchRes", """[null, "$base/diff", "$base/out"]""").kind)
  }

  @Test
  fun aResPatchThatCannotBeAppliedRejects() {
    val base = File(js.app.filesDir, "patch")
    File(base, "origin/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
    File(base, "diff/res/ADD/b.txt").apply { parentFile!!.mkdirs(); writeText("b") }

    // no DEL.txt: the deletion list cannot be read
    val answer = js.call(m, "hdiffPatchRes", """["$base/origin", "$base/diff", "$base/out"]""")

    assertEquals("reject", answer.kind)
  }

  @Test
  fun theSeededBundleReportsItsState() {
    val constants = js.call(m, "getConstants").map
    assertEquals("main", constants.getString("BUNDLE_CODE"))
    assertEquals(1, constants.getInt("BUNDLE_VERSION_NUM"))
    assertEquals(1, constants.getInt("BUNDLE_BUILD_NUM"))
    // currentBundleCode answers with a direct return value rather than through a promise, hence
    // the kind "return".
    assertEquals("return main", js.call(m, "currentBundleCode").let { "${it.kind} ${it.value}" })
    assertEquals("main", js.call(m, "runningBundleCode").value)
    assertEquals("main", js.call(m, "assetsBundleCode").value)
    // On a fresh start there is no previous bundle code, so the answer is null.
    assertEquals("null", js.call(m, "preBundleCode").json())
    assertEquals("1", js.call(m, "getVersionNum", """["main"]""").json())
    assertEquals("1", js.call(m, "getBuildNum", """["main"]""").json())
    // the asset's name gives main the category the start registers it with
    assertEquals("P", js.call(m, "getBundleCate", """["main"]""").value)
    assertEquals("P", js.call(m, "getTopBundleCate").value)
    assertEquals("", js.call(m, "getBundleAttr", """["main"]""").value)
    assertEquals("true", js.call(m, "bundleExists", """["main"]""").json())
    assertEquals("false", js.call(m, "bundleExists", """["shop"]""").json())
    val bundle = File(upgradeDir, "1-1-1/index.bundle")
    assertEquals("true", js.call(m, "fileExists", """["$bundle"]""").json())
    assertEquals("false", js.call(m, "fileExists", """["$upgradeDir/none"]""").json())
    // The digest of the installed 1-1-1 copy is computed the same way as sha1() in this test.
    assertEquals(sha1(bundle.readText()), js.call(m, "currentJSBundleSha1", """["main"]""").value)
    val asset = js.app.assets.open("index.android.bundle").use { String(it.readBytes()) }
    assertEquals(sha1(asset), js.call(m, "assetJSBundleSha1").value)
    assertEquals(false, js.call(m, "getUpgradeMeta", """["main"]""").map.getBoolean("upgradeExists"))
    assertEquals("false", js.call(m, "isInvalidVersion", """["main", 1, 1]""").json())
  }

  @Test
  fun anUnconfirmedUpgradeIsRolledBackAtTheNextColdStart() {
    // With a null digest the staged asset bundle is still accepted, as the next cold start loads
    // 1-1-2.
    js.call(m, "markUpgradeMeta", """["main", ${options(1, 2, null)}, ${stageFromAssets()}]""")

    js.coldStart()
    assertTrue(js.host.loadedBundleURL!!.endsWith("main/1-1-2/index.bundle"))
    // This second cold start comes without markEndUpgrade in between, so the upgrade is treated as
    // unconfirmed.
    js.coldStart()

    assertTrue(js.host.loadedBundleURL!!.endsWith("main/1-1-1/index.bundle"))
    // After the restarts, the module is fetched from the host again and queried through that new
    // instance.
    val m2 = js.module<NativeUpgradeModule>("NativeUpgradeModule")
    // Build 2 is now recorded as invalid, the build number is back to 1 and the 1-1-2 directory is
    // deleted.
    assertEquals("true", js.call(m2, "isInvalidVersion", """["main", 1, 2]""").json())
    assertEquals("1", js.call(m2, "getBuildNum", """["main"]""").json())
    assertFalse(File(upgradeDir, "1-1-2").exists())
  }

  @Test
  fun anUpgradeConfirmedByMarkEndUpgradeStays() {
    js.call(m, "markUpgradeMeta", """["main", ${options(1, 2, null)}, ${stageFromAssets()}]""")
    js.coldStart()

    // markEndUpgrade resolves right away while its work runs on the single scope; draining that
    // scope before the next cold start lets the confirmation take effect.
    assertEquals("resolve ", js.call(js.module<NativeUpgradeModule>("NativeUpgradeModule"), "markEndUpgrade").let { "${it.kind} ${it.value}" })
    drainSingleScope()
    js.coldStart()

    assertTrue(js.host.loadedBundleURL!!.endsWith("main/1-1-2/index.bundle"))
    assertEquals("false", js.call(js.module<NativeUpgradeModule>("NativeUpgradeModule"), "isInvalidVersion", """["main", 1, 2]""").json())
  }
}
