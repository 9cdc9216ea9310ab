package com.quatavio.testing

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.quatavio.R
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The system's part for the app's own services (Robolectric only records starts and binds): the first
 * start or bind creates the service, a start hands it onStartCommand with the intent, and a bind hands
 * the connection the binder that same instance returns from onBind; each arrives on the main thread,
 * after the call, as from the system. Use with `@Config(shadows = [ShadowAppServices::class])`.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class ShadowAppServices : ShadowContextImpl() {
  private fun own(intent: Intent): ComponentName? =
    intent.component?.takeIf { it.packageName == RuntimeEnvironment.getApplication().packageName }

  /**
   * The one instance of the service [component]: stored before its onCreate runs, so a bind or start
   * that arrives meanwhile (create() runs the main looper) reaches it rather than a second one.
   */
  @Suppress("UNCHECKED_CAST")
  private fun running(component: ComponentName, intent: Intent): ServiceController<out Service> =
    services[component] ?: Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent)
      .also { services[component] = it }.create()

  @Implementation
  override fun startService(service: Intent): ComponentName? {
    val component = own(service) ?: return super.startService(service)
    Handler(Looper.getMainLooper()).post { running(component, service).withIntent(service).startCommand(0, ++starts) }
    return component
  }

  @Implementation
  override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
    val component = own(service) ?: return super.bindService(service, conn, flags)
    Handler(Looper.getMainLooper()).post { conn.onServiceConnected(component, running(component, service).get().onBind(service)) }
    return true
  }

  companion object {
    /** The services running in the app's process (a cold start ends them). */
    val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private var starts = 0
  }
}

/**
 * The device's media store, as it answers apps from API 30 on: no LIMIT in a sort order (a query's
 * limit and offset come as arguments), and a new image notified on its own item URI. Its items are rows
 * of a table (SQLite, in memory) that a query's selection, arguments and order apply to; each has the
 * columns a gallery reads (type, size, album, media type), and a column it doesn't know reads null; a
 * URI of images (or videos, audio) answers those only, one of thumbnails nothing (none are kept). An
 * item an app inserts gets a file (under the shared storage, at its RELATIVE_PATH and DISPLAY_NAME; a
 * name taken there gets a free one, `name (1).png`, as the device's media provider gives) that it writes
 * through the item URI (`openFile`); once written (and no longer pending) the item is a saved picture
 * ([tellSaved]).
 */
class MediaStoreProvider : ContentProvider() {
  private val columns = arrayOf(
    MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED,
    MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT,
    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DISPLAY_NAME,
    MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
    MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.ORIENTATION, MediaStore.Files.FileColumns.MEDIA_TYPE
  )
  private val texts = setOf(columns[1], columns[6], columns[8], columns[10])
  private val db = SQLiteDatabase.create(null).apply {
    execSQL("CREATE TABLE files (${columns.joinToString { if (it == columns[0]) "$it INTEGER PRIMARY KEY" else if (it in texts) "$it TEXT" else "$it INTEGER" }})")
  }

  /** An app's item: its name, its file and whether it is still pending (IS_PENDING 1). */
  private class Item(val name: String, val file: File, var pending: Boolean, var reported: Boolean = false)
  private val items = mutableMapOf<Long, Item>()

  override fun onCreate() = true

  /** The media type of each kind of item, as a MIME type's top level names it (its collection: "images", "video", "audio"). */
  private val mediaTypes = mapOf(
    "image" to MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
    "video" to MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
    "audio" to MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
  )

  /** The media type a URI's collection holds, or null for all files. */
  private fun mediaType(uri: Uri): Int? = uri.pathSegments.getOrNull(1)?.let { mediaTypes[it.removeSuffix("s")] }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
    require(sortOrder?.contains("limit", ignoreCase = true) != true) { "Invalid token LIMIT" }
    val cols = projection ?: columns
    if (uri.pathSegments.contains("thumbnails")) return MatrixCursor(cols)
    val where = listOfNotNull(selection?.let { "($it)" }, mediaType(uri)?.let { "${MediaStore.Files.FileColumns.MEDIA_TYPE} = $it" },
      runCatching { ContentUris.parseId(uri) }.getOrNull()?.let { "_id = $it" }).joinToString(" AND ").ifEmpty { null }
    val select = cols.map { if (it in columns) it else "NULL AS \"$it\"" }.toTypedArray()
    return db.query("files", select, where, args, null, null, sortOrder ?: "${columns[2]} DESC")
  }

  override fun query(uri: Uri, projection: Array<out String>?, args: Bundle?, signal: CancellationSignal?): Cursor {
    // the page asked for: QUERY_ARG_LIMIT / QUERY_ARG_OFFSET, or QUERY_ARG_SQL_LIMIT ("<limit> offset <offset>")
    val sqlLimit = args?.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)?.split(Regex("\\s*(?i:offset)\\s*|\\s*,\\s*"))
    val limit = sqlLimit?.getOrNull(0)?.trim()?.toIntOrNull() ?: args?.getInt(ContentResolver.QUERY_ARG_LIMIT, Int.MAX_VALUE) ?: Int.MAX_VALUE
    val offset = sqlLimit?.getOrNull(1)?.trim()?.toIntOrNull() ?: args?.getInt(ContentResolver.QUERY_ARG_OFFSET, 0) ?: 0
    super.query(uri, projection, args, signal)!!.use { all ->
      val page = MatrixCursor(all.columnNames)
      all.moveToPosition(offset - 1)
      while (all.moveToNext() && page.count < limit) {
        page.addRow((0 until all.columnCount).map {
          when (all.getType(it)) {
            Cursor.FIELD_TYPE_NULL -> null
            Cursor.FIELD_TYPE_INTEGER -> all.getLong(it)
            Cursor.FIELD_TYPE_FLOAT -> all.getDouble(it)
            else -> all.getString(it)
          }
        })
      }
      return page
    }
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
    val file = values.getAsString(columns[1])?.let(::File) ?: name?.let {
      free(File(File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_PICTURES), it))
    }
    val mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: when (file?.extension?.lowercase()) {
      "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"; "webp" -> "image/webp"; else -> null
    }
    val type = mediaTypes[mime?.substringBefore('/')] ?: MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
    val now = DeviceClock.now() / 1000
    val id = db.insert("files", null, ContentValues().apply {
      listOf(file?.path, now, values.getAsLong(columns[3]), values.getAsInteger(columns[4]), values.getAsInteger(columns[5]), mime, file?.length(),
        file?.name, file?.parent?.lowercase()?.hashCode()?.toLong(), file?.parentFile?.name, now, 0L, 0, type).forEachIndexed { i, v ->
        when (v) { null -> putNull(columns[i + 1]); is Long -> put(columns[i + 1], v); is Int -> put(columns[i + 1], v); else -> put(columns[i + 1], v.toString()) }
      }
    })
    if (name != null) items[id] = Item(file!!.name, file, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1)
    val item = ContentUris.withAppendedId(uri, id)
    context!!.contentResolver.notifyChange(item, null)
    return item
  }

  /** [file], or where its name is taken (a file or another item has it) the first free `name (n).ext` beside it. */
  private fun free(file: File): File = generateSequence(0) { it + 1 }
    .map { n -> if (n == 0) file else File(file.parentFile, "${file.nameWithoutExtension} ($n)${if (file.extension.isEmpty()) "" else ".${file.extension}"}") }
    .first { f -> !f.exists() && items.values.none { it.file == f } }

  /** The [column] of the item [id], null if there is no such item. */
  private fun read(id: Long, column: String): String? =
    db.query("files", arrayOf(column), "_id = ?", arrayOf(id.toString()), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

  /** An item's file: an app's own item opened in [mode] ("w" to write the picture), another read only. */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    items[ContentUris.parseId(uri)]?.let {
      it.file.parentFile?.mkdirs()
      return ParcelFileDescriptor.open(it.file, ParcelFileDescriptor.parseMode(mode))
    }
    val path = read(ContentUris.parseId(uri), columns[1]) ?: throw FileNotFoundException("no item $uri")
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun getType(uri: Uri): String? = runCatching { ContentUris.parseId(uri) }.getOrNull()?.let { read(it, columns[6]) }

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
    val item = items.remove(ContentUris.parseId(uri)) ?: return 0
    item.file.delete()
    db.delete("files", "_id = ?", arrayOf(ContentUris.parseId(uri).toString()))
    return 1
  }

  /** Only IS_PENDING is taken: 0 publishes the item, a finished picture of its file's size, saved as of now. */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
    val id = ContentUris.parseId(uri)
    val item = items[id] ?: return 0
    values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { item.pending = it == 1 }
    if (item.pending) return 1
    db.update("files", ContentValues().apply { put(MediaStore.MediaColumns.SIZE, item.file.length()) }, "_id = ?", arrayOf(id.toString()))
    tellSaved()
    return 1
  }

  companion object {
    private var store: MediaStoreProvider? = null

    /** Puts the media store on the device. */
    fun install() {
      store = Robolectric.buildContentProvider(MediaStoreProvider::class.java)
        .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
    }

    /** Tells the pictures apps saved since the last call (written, not pending): `media: saved <name> (<n> bytes)` each. */
    fun tellSaved() = store?.items?.values.orEmpty()
      .filter { !it.reported && !it.pending && it.file.length() > 0 }
      .forEach { it.reported = true; AppProcess.tell("media: saved ${it.name} (${it.file.length()} bytes)") }

    /** Adds an image as the system's screenshot does: a file under Pictures/Screenshots and its row. */
    fun saveImage(path: String, width: Int, height: Int) {
      RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.Images.ImageColumns.DATA, path)
        put(MediaStore.Images.ImageColumns.DATE_TAKEN, DeviceClock.now())
        put(MediaStore.Images.ImageColumns.WIDTH, width)
        put(MediaStore.Images.ImageColumns.HEIGHT, height)
      })
    }

    fun screenshot(image: File): String {
      val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")
      val shot = image.copyTo(store!!.free(File(dir.apply { mkdirs() }, "Screenshot_${DeviceClock.now()}.${image.extension}")))
      val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(shot.path, it) }
      saveImage(shot.path, size.outWidth, size.outHeight)
      return shot.path
    }
  }
}

/** What the device's user and system do for a run: permission prompts, the top window's views, sounds. */
object SystemPart {
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * A permission request of one of the app's activities, as the system's prompt shows it ([who]: the
   * request's result target in the activity). [Activities] opens the prompts.
   */
  class Ask(val activity: Activity, val request: ShadowActivity.PermissionsRequest, val who: String)

  /** Answers [ask] as the user does: granted, or denied once (the system would then show a rationale next time). */
  fun answer(ask: Ask, grant: Boolean) {
    val perms = ask.request.requestedPermissions
    if (grant) shadowOf(app).grantPermissions(*perms)
    else perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // as the system's prompt answers: a result to the activity's permission request (which ends it, so it can ask again)
    val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result })
    shadowOf(ask.activity).internalCallDispatchActivityResult(ask.who, ask.request.requestCode, Activity.RESULT_OK, answer)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** The root view of the window on top (a dialog, a bottom sheet or an activity). */
  fun topWindow(): View? = windows().lastOrNull { it.isShown }

  /**
   * The root views of the app's windows, bottom to top, as the window manager stacks them: in the order they
   * were added, except that an activity's own window lies under the windows (dialogs) it opened before it.
   */
  fun windows(): List<View> {
    val manager = WindowManagerGlobal.getInstance()
    val roots = manager.viewRootNames.mapNotNull { manager.getRootView(it) }
    val stacked = roots.toMutableList()
    for (own in roots.filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION }) {
      val token = (own.layoutParams as WindowManager.LayoutParams).token ?: continue
      val first = stacked.indexOfFirst { (it.layoutParams as? WindowManager.LayoutParams)?.token === token }
      stacked.remove(own)
      stacked.add(first, own)
    }
    return stacked
  }

  private fun View.idName(): String? =
    if (id == View.NO_ID) null else runCatching { resources.getResourceEntryName(id) }.getOrNull()

  private fun View.shown(): List<View> =
    if (!isShown) listOf() else listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).shown() } } ?: listOf())

  /** The views of the top window that show, its root first, each before its children. */
  fun shownViews(): List<View> = topWindow()?.shown().orEmpty()

  /** The top window's visible texts and what can be tapped, with id names, one a line. */
  fun screen(): List<String> = shownViews().mapNotNull { v ->
    val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
    val id = v.idName()
    if (text == null && (id == null || !v.isClickable)) null else listOfNotNull(v.javaClass.simpleName, id?.let { "#$it" }, text?.let { "\"$it\"" }).joinToString(" ")
  }

  /** Clicks the first visible view of the top window with that text or id name (or its clickable parent). */
  fun tap(what: String): Boolean {
    val view = shownViews().firstOrNull { (it as? TextView)?.text?.toString() == what || it.idName() == what } ?: return false
    var target: View = view
    while (!target.isClickable && target.parent is View) target = target.parent as View
    (if (target.isClickable) target else view).performClick()
    return true
  }

  /**
   * Tells Robolectric's MediaPlayer how long each raw clip plays (from its WAV header); others (the
   * scanner's beep, played from its file descriptor) play as the beep.
   */
  fun knowRawClips() {
    val clips = R.raw::class.java.fields.associate { f ->
      val id = f.getInt(null)
      val wav = app.resources.openRawResource(id).use { it.readBytes() }
      val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
      val ms = if (wav.size > 44 && String(wav, 0, 4) == "RIFF") (wav.size - 44) * 1000L / header.getInt(28) else 0L
      DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/$id")) to ShadowMediaPlayer.MediaInfo(ms.toInt(), 0)
    }
    val beep = clips[DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.mo_scanner_beep}"))]
    ShadowMediaPlayer.setMediaInfoProvider { clips[it] ?: beep }
  }
}
