package com.quatavio.modules.cashierdesk

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import com.quatavio.testing.JsHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCashierDeskModuleTest {
  private lateinit var js: JsHost

  @Before
  fun start() {
    js = JsHost().start()
    Robolectric.buildContentProvider(MediaStoreProvider::class.java)
      .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
  }

  /**
   * The device's media store, as it answers apps from API 30 on: no LIMIT in a sort order, and a new
   * image notified on its own item URI.
   */
  class MediaStoreProvider : ContentProvider() {
    private val columns = arrayOf(
      MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED,
      MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT
    )
    private val rows = mutableListOf<Array<Any?>>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
      require(sortOrder?.contains("limit", ignoreCase = true) != true) { "Invalid token LIMIT" }
      val cols = projection ?: columns
      val cursor = MatrixCursor(cols)
      for (row in rows.sortedByDescending { it[2] as Long }) {
        cursor.addRow(cols.map { row[columns.indexOf(it)] })
      }
      return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
      val id = rows.size + 1L
      rows.add(arrayOf(id, values!!.getAsString(columns[1]), System.currentTimeMillis() / 1000,
        values.getAsLong(columns[3]), values.getAsInteger(columns[4]), values.getAsInteger(columns[5])))
      val item = ContentUris.withAppendedId(uri, id)
      context!!.contentResolver.notifyChange(item, null)
      return item
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  private fun saveImage(path: String, width: Int = 320, height: Int = 470) {
    js.context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
      put(MediaStore.Images.ImageColumns.DATA, path)
      put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis())
      put(MediaStore.Images.ImageColumns.WIDTH, width)
      put(MediaStore.Images.ImageColumns.HEIGHT, height)
    })
    // the observer queries on a thread of its own and posts the row back to the main thread
    repeat(50) { js.idle(); Thread.sleep(10) }
  }

  private fun shots() = js.events.filter { it.first == NativeCashierDeskModule.EVENT_SCREEN_SHOT }.map { it.second }

  @Test
  fun screenshotSavedWhileListeningIsReportedToJs() {
    shadowOf(js.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    val m = js.module<NativeCashierDeskModule>("NativeCashierDeskModule")
    assertEquals(JsHost.Answer("resolve", true), js.call(m, "listenerScreenShot"))
    saveImage("/storage/emulated/0/Pictures/Screenshots/Screenshot_20260101.png")
    assertEquals(listOf("/storage/emulated/0/Pictures/Screenshots/Screenshot_20260101.png"), shots())

    assertEquals(JsHost.Answer("resolve", true), js.call(m, "stopListenerScreenShot"))
    saveImage("/storage/emulated/0/Pictures/Screenshots/Screenshot_20260102.png")
    assertEquals(1, shots().size)
  }

  @Test
  fun imagesThatAreNoScreenshotsAreNotReported() {
    shadowOf(js.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    js.call(js.module<NativeCashierDeskModule>("NativeCashierDeskModule"), "listenerScreenShot")
    saveImage("/storage/emulated/0/DCIM/Camera/IMG_0001.jpg")
    // larger than the screen either way round
    saveImage("/storage/emulated/0/Pictures/Screenshots/big_screenshot.png", 4000, 3000)
    assertTrue(shots().isEmpty())
  }
}
