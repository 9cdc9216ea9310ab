/*
 * Tests NativeDataModule's image jobs: resizing a file to a byte target, picking an image from the
 * gallery, saving base64 to the media store, deleting files and reporting a permission result.
 * photo() writes a noisy 800 by 600 JPEG from a fixed seed, so sizes repeat from run to run.
 * resized() unpacks a resolve into the written file and its reported byte size. Asynchronous calls
 * begin with js.start and finish through js.await or by polling the pending answer while the main
 * looper advances.
 */
package com.quatavio.modules.data

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.quatavio.base.ui.PermissionActivity
import com.quatavio.base.utils.PermissionManger
import com.quatavio.testing.JsHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Random
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

@RunWith(RobolectricTestRunner::class)
class ImageJobsTest {
  private lateinit var js: JsHost
  private lateinit var module: NativeDataModule

  @Before
  fun start() {
    js = JsHost().start()
    js.activityController.windowFocusChanged(true)
    module = js.module<NativeDataModule>("NativeDataModule")
  }

  /** A photo-like file: noise compresses badly, as real photos do. */
  private fun photo(width: Int = 800, height: Int = 600): File {
    // Seed 7 makes the noise, and so the compressed sizes, identical on each run; the alpha bits
    // are forced on so every pixel is opaque.
    val random = Random(7)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.setPixels(IntArray(width * height) { random.nextInt() or 0xff000000.toInt() }, 0, width, 0, 0, width, height)
    return File(js.app.filesDir, "photo.jpg").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } }
  }

  private fun resized(answer: JsHost.Answer): Pair<File, Long> {
    assertEquals("resolve", answer.kind)
    val map = answer.value as ReadableMap
    // The size arrives as a double and is truncated; callers compare it with the file's own
    // length.
    return File(map.getString("path")!!) to map.getDouble("size").toLong()
  }

  /**
   * Decodes only the header, so width and height come back without loading the pixels.
   */
  private fun bounds(file: File) = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    .also { BitmapFactory.decodeFile(file.path, it) }.let { it.outWidth to it.outHeight }

  @Test
  fun compressesAnImageFileToTheSizeAsked() {
    val (file, size) = resized(js.call(module, "imageResizeGetBytes", """["${photo().path}", 100]"""))
    assertEquals(file.length(), size)
    // The 100 KB target is met while the width lands between 200 and 799 and the height stays
    // within one pixel of three quarters of it, so the source's 4:3 shape is kept.
    assertTrue(size / 1024 <= 100)
    val (w, h) = bounds(file)
    assertTrue(w in 200 until 800)
    assertEquals(w * 3 / 4.0, h.toDouble(), 1.0)

    val (sized, sizedBytes) = resized(js.call(module, "imageResizeGetBytesWithSize", """["${photo().path}", 60, 320, 240]"""))
    assertTrue(sizedBytes / 1024 <= 60)
    // The sized variant must also fit within 320 by 240 while staying at or under 60 KB.
    assertTrue(bounds(sized).let { it.first <= 320 && it.second <= 240 })
  }

  @Test
  fun compressionTargetRules() {
    val source = photo()
    // a target within three times the full-quality size is met by quality alone: the size stays
    val full = ByteArrayOutputStream().also { BitmapFactory.decodeFile(source.path).compress(Bitmap.CompressFormat.JPEG, 100, it) }.size()
    // Half the full-quality size in KB. For example, a 400 KB full encode gives a target of 200,
    // which is within a factor of three, so only quality drops and the image stays 800 by 600.
    val target = full / 1024 / 2
    val (kept, keptBytes) = resized(js.call(module, "imageResizeGetBytes", """["${source.path}", $target]"""))
    assertEquals(800 to 600, bounds(kept))
    assertTrue(keptBytes / 1024 <= target)
    // only the newest result is kept
    assertEquals(listOf(kept.name), kept.parentFile!!.list()!!.toList())

    // a target no size or quality can meet gives an empty file
    assertEquals(0L, resized(js.call(module, "imageResizeGetBytes", """["${source.path}", 1]""")).second)

    // A file that does not exist is answered with IMAGE_RESIZE_ERROR as the value's code.
    val missing = js.call(module, "imageResizeGetBytes", """["${js.app.filesDir}/none.jpg", 100]""")
    assertEquals("IMAGE_RESIZE_ERROR", (missing.value as ReadableMap).getString("code"))
  }

  @Test
  fun aPickedImageComesBackAsBase64() {
    val file = photo(40, 30)
    // (the picker ignores a second tap within 600 ms of the clock's start)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // The returned handle stays pending until the picker's result listener is called below.
    val pending = js.start(module, "chooseImage", """["", 3, true]""")
    // Idling lets the module start the picker activity before the started intent is checked.
    js.idle()
    // the gallery is the device's: the user picks one photo there
    assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity",
      shadowOf(js.activity).nextStartedActivity.component!!.className)
    // The test plays the picker's part by calling the result listener held in the library's
    // selector config, with one LocalMedia pointing at the photo.
    SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply {
      path = file.path
      realPath = file.path
      mimeType = "image/jpeg"
    }))
    // The answer is a JSON array string. Its first entry carries the file URI, the resource type,
    // the extension, and the file's exact bytes in base64.
    val picked = JSONArray(js.await(pending).value as String).getJSONObject(0)
    assertEquals("file://${file.path}", picked.getString("path"))
    assertEquals("image", picked.getString("resType"))
    assertEquals("jpg", picked.getString("mimeName"))
    assertTrue(Base64.decode(picked.getString("base64"), Base64.NO_WRAP).contentEquals(file.readBytes()))

    // a pick the user cancels answers an empty list
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val cancelled = js.start(module, "chooseImage", """["", 3, true]""")
    js.idle()
    // Cancelling answers the string [] rather than rejecting.
    SelectorProviders.getInstance().selectorConfig.onResultCallListener.onCancel()
    assertEquals("[]", js.await(cancelled).value)
  }

  @Test
  fun savesABase64PngToTheGallery() {
    shadowOf(js.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
      Manifest.permission.READ_MEDIA_VIDEO)
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // what the media store keeps for the first image row
    val stored = ByteArrayOutputStream()
    // Bytes written to the image row whose URI ends in 1 are captured in stored, which the test
    // expects to be the row the module inserts.
    shadowOf(js.app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), stored)
    val pending = js.start(module, "saveImage", """["${Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)}"]""")
    var answer = pending.answer
    // Polls up to 200 times. Each round sleeps 20 ms and advances the main looper 20 ms, because
    // the save needs both real time and looper time to settle; that is about four seconds at most.
    repeat(200) {
      if (answer == null) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        answer = pending.answer
      }
    }
    val name = answer!!.value as String
    // The name must be xmxx, then digits, then .png; the name itself is the message shown if the
    // match fails.
    assertTrue(name, Regex("xmxx\\d+\\.png").matches(name))
    val insert = shadowOf(js.app.contentResolver).insertStatements.single()
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
    assertEquals(name, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    assertEquals("image/png", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
    // The inserted row asks for the Pictures relative path and the png MIME type.
    assertEquals("Pictures", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    // Decoding an 8-pixel width from stored shows the PNG bytes themselves reached the row.
    assertEquals(8, BitmapFactory.decodeByteArray(stored.toByteArray(), 0, stored.size()).width)
    // written, then no longer pending
    assertEquals(0, shadowOf(js.app.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.Images.ImageColumns.IS_PENDING))
  }

  @Test
  fun base64ThatIsNoImageIsNotSaved() {
    shadowOf(js.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
      Manifest.permission.READ_MEDIA_VIDEO)
    // as a device's decoder, which finds no picture in data that holds none
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val notAnImage = Base64.encodeToString("no picture here".toByteArray(), Base64.NO_WRAP)
    // The failure is awaited for at most three seconds and rejects with the fixed message 保存失败.
    val answer = js.call(module, "saveImage", """["$notAnImage"]""", timeoutMs = 3_000)
    assertEquals("reject", answer.kind)
    assertEquals("保存失败", (answer.value as ReadableMap).getString("message"))
  }

  @Test
  fun deletesAFileOrFolder() {
    val folder = File(js.app.filesDir, "ImageResize").apply { mkdirs() }
    File(folder, "a.jpg").writeText("x")
    // Deleting removes the folder with its contents; deleting it again, once it no longer exists,
    // still resolves true.
    assertEquals(JsHost.Answer("resolve", true), js.call(module, "deleteFile", """["${folder.path}"]"""))
    assertFalse(folder.exists())
    assertEquals(JsHost.Answer("resolve", true), js.call(module, "deleteFile", """["${folder.path}"]"""))
    // a file that can't be deleted, even by root
    assertEquals("reject", js.call(module, "deleteFile", """["/proc/version"]""").kind)
    // The file still exists after the rejected call, so the reject left it in place.
    assertTrue(File("/proc/version").exists())
  }

  @Test
  fun aPartlyGrantedPermissionRequestIsReportedOnceAsADenial() {
    // Permissions are not granted here, so saveImage starts the permission activity. Its intent
    // carries the request code and the permissions asked for, which the test reads back.
    js.start(module, "saveImage", """["AA=="]""")
    js.idle()
    val ask = shadowOf(js.app).nextStartedActivity
    val code = ask.getIntExtra("requestCode", 0)
    val perms = ask.getStringArrayExtra("perms")!!
    val answers = mutableListOf<String>()
    // A listener registered under the same request code records each callback, so the test can
    // count how many reports arrive.
    PermissionManger.addPermissionListener(code, object : PermissionManger.PermissionListener {
      override fun onPermissionsGranted(requestCode: Int, perms: List<String>?) { answers.add("granted $perms") }
      override fun onPermissionsDenied(requestCode: Int, perms: List<String>?) { answers.add("denied $perms") }
    })
    // the permission screen asks; the user allows the first permission and refuses the others
    val screen = Robolectric.buildActivity(PermissionActivity::class.java, ask).setup().get()
    shadowOf(js.app).grantPermissions(perms[0])
    // The refused permissions are marked as ones whose rationale should be shown, so they read as
    // plain denials rather than permanent ones.
    perms.drop(1).forEach { shadowOf(js.app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
    screen.onRequestPermissionsResult(code, perms,
      IntArray(perms.size) { if (it == 0) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    js.idle()

    // Exactly one report arrives: a denial listing only the refused permissions. No granted report
    // is made for the first permission.
    assertEquals(listOf("denied ${perms.drop(1)}"), answers)
  }
}
