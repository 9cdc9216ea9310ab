package com.quatavio.testing

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import android.text.Html
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's WebView with its pages loading as a WebView's do: each loadUrl / loadData / loadDataWithBaseURL
 * starts a page (onPageStarted, progress 10) and finishes it [LOAD_MS] later (progress 100, onPageFinished with
 * the page's URL), each posted on the main looper; a newer load or destroy drops a page still loading. There is
 * no renderer: a loaded HTML page shows only its text, as the framework's Html reads it, in black in a TextView
 * at the WebView's width (its content height); a page from a URL draws nothing. No script runs
 * (evaluateJavascript answers "null", as for an undefined value), and the print adapter writes a blank page.
 * Use with `@Config(shadows = [ShadowWebPage::class])`.
 */
@Implements(WebView::class)
class ShadowWebPage : ShadowWebView() {
  @RealObject lateinit var web: WebView
  private val main = Handler(Looper.getMainLooper())
  private var loads = 0
  private var text: TextView? = null

  @Implementation
  override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?) {
    super.loadUrl(url, additionalHttpHeaders)
    play(url, url)
  }

  @Implementation
  override fun loadData(data: String?, mimeType: String?, encoding: String?) {
    super.loadData(data, mimeType, encoding)
    val type = mimeType ?: "text/html"
    val html = if (encoding == "base64") data?.let { String(android.util.Base64.decode(it, 0)) } else data
    play("data:$type${if (encoding == "base64") ";base64" else ""},$data", "$type (${data?.length ?: 0} chars)", html.takeIf { type == "text/html" })
  }

  @Implementation
  override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    val url = baseUrl ?: "about:blank"
    val type = mimeType ?: "text/html"
    play(url, "$type (${data?.length ?: 0} chars) at $url", data.takeIf { type == "text/html" })
  }

  /**
   * The page's load as the WebView reports it to the app's clients; [what] names it in the run's line, and the
   * page shows the text of its [html] once loaded.
   */
  private fun play(url: String, what: String, html: String? = null) {
    val load = ++loads
    main.post {
      if (load != loads || wasDestroyCalled()) return@post
      text?.let { web.removeView(it) }
      text = null
      webViewClient?.onPageStarted(web, url, null)
      webChromeClient?.onProgressChanged(web, 10)
    }
    main.postDelayed({
      if (load != loads || wasDestroyCalled()) return@postDelayed
      if (html != null) show(html)
      webChromeClient?.onProgressChanged(web, 100)
      webViewClient?.onPageFinished(web, url)
      AppProcess.tell("page: ${web.javaClass.simpleName} loaded $what")
    }, LOAD_MS)
  }

  /** The page's text, laid out from its top left (see [lay]). */
  private fun show(html: String) {
    val view = TextView(web.context).apply { this.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY); setTextColor(Color.BLACK) }
    lay(view)
    web.addView(view)
    text = view
  }

  /**
   * Lays the page's text out at the WebView's width as it was last measured (its frame stays 0 x 0 here: a
   * WebView's provider keeps it), or the screen's while it has none, as tall as the text is.
   */
  private fun lay(view: TextView) {
    val width = web.measuredWidth.takeIf { it > 0 } ?: web.resources.displayMetrics.widthPixels
    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    view.layout(0, 0, width, view.measuredHeight)
  }

  /**
   * The height of the page's text at the WebView's width, with no limit, in CSS pixels, as a page's content
   * height is given (it doesn't depend on the view's height).
   */
  @Implementation
  protected fun getContentHeight(): Int = text?.let { lay(it); Math.round(it.height / web.resources.displayMetrics.density) } ?: 0

  @Implementation
  override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    if (callback != null) main.post { if (!wasDestroyCalled()) callback.onReceiveValue("null") }
  }

  @Implementation
  protected fun createPrintDocumentAdapter(documentName: String?): PrintDocumentAdapter = BlankPages(documentName ?: "default")

  @Implementation
  protected fun createPrintDocumentAdapter(): PrintDocumentAdapter = BlankPages("default")

  /** The WebView's print adapter for a page that draws nothing: one blank page of the laid-out media size, as PDF. */
  private class BlankPages(val name: String) : PrintDocumentAdapter() {
    private var attributes: PrintAttributes? = null

    override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
      attributes = new
      val info = PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build()
      callback.onLayoutFinished(info, new != old)
    }

    override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
      val size = attributes?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4
      // the print screen owns the descriptor: the stream is flushed, not closed
      FileOutputStream(destination.fileDescriptor).let { it.write(blankPdf(Math.round(size.widthMils * 0.072).toInt(), Math.round(size.heightMils * 0.072).toInt())); it.flush() }
      callback.onWriteFinished(arrayOf(PageRange(0, 0)))
    }
  }

  companion object {
    /** How long a page takes to load. */
    const val LOAD_MS = 100L

    /**
     * A PDF of one blank page of [width] x [height] points (Robolectric's native graphics have no PdfDocument;
     * a page that draws nothing needs no content stream beyond an empty one).
     */
    fun blankPdf(width: Int, height: Int): ByteArray {
      val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Resources << >> /Contents 4 0 R >>",
        "<< /Length 0 >>\nstream\n\nendstream"
      )
      val pdf = StringBuilder("%PDF-1.4\n")
      val offsets = objects.mapIndexed { i, body -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") } }
      val xref = pdf.length
      pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
      offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
      pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
      return pdf.toString().toByteArray(Charsets.ISO_8859_1)
    }
  }
}

/**
 * The system's print screen, printing to PDF: print() shows it, and it runs the job's adapter on the main
 * looper as the print spooler does (onStart, onLayout with the job's attributes and the screen's defaults,
 * onWrite of all pages to a PDF file), the user prints, and the screen closes (onFinish). The run's line
 * gives the PDF's pages, page size and bytes. Use with `@Config(shadows = [ShadowPrintScreen::class])`.
 */
@Implements(PrintManager::class)
class ShadowPrintScreen {
  @RealObject lateinit var manager: PrintManager

  @Implementation
  fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
    val attrs = PrintAttributes.Builder()
      .setMediaSize(attributes?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4)
      .setResolution(attributes?.resolution ?: PrintAttributes.Resolution("pdf", "PDF", 300, 300))
      .setColorMode(attributes?.colorMode?.takeIf { it != 0 } ?: PrintAttributes.COLOR_MODE_COLOR)
      .setMinMargins(attributes?.minMargins ?: PrintAttributes.Margins.NO_MARGINS)
      .build()
    val main = Handler(Looper.getMainLooper())
    main.post {
      documentAdapter.onStart()
      documentAdapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
        override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
          main.post { write(printJobName, documentAdapter) }
        }
        override fun onLayoutFailed(error: CharSequence?) = close(printJobName, documentAdapter, "layout failed: $error")
      }, Bundle())
    }
    val info = PrintJobInfo().apply { id = PrintJobId(); label = printJobName; state = PrintJobInfo.STATE_CREATED; this.attributes = attrs }
    return ReflectionHelpers.callConstructor(PrintJob::class.java,
      ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, manager))
  }

  /** Has the adapter write all pages to the spool file, then prints it. */
  private fun write(name: String, adapter: PrintDocumentAdapter) {
    val file = File.createTempFile("print", ".pdf")
    val out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
      override fun onWriteFinished(pages: Array<out PageRange>?) {
        Handler(Looper.getMainLooper()).post {
          out.close()
          close(name, adapter, describe(file.readBytes()))
          file.delete()
        }
      }
      override fun onWriteFailed(error: CharSequence?) {
        out.close()
        file.delete()
        close(name, adapter, "write failed: $error")
      }
    })
  }

  /** The screen closes: the run's line, then the adapter's onFinish. */
  private fun close(name: String, adapter: PrintDocumentAdapter, result: String) {
    AppProcess.tell("print: $name: $result")
    adapter.onFinish()
  }

  /** A PDF's pages, first page size (points) and length, read from its page objects. */
  private fun describe(pdf: ByteArray): String {
    val text = String(pdf, Charsets.ISO_8859_1)
    val pages = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
    val box = Regex("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*]").find(text)
      ?.groupValues?.drop(1)?.map { it.toDouble() }
    val size = box?.let { " of ${"%.0f".format(it[2] - it[0])} x ${"%.0f".format(it[3] - it[1])} pt" } ?: ""
    return "$pages ${if (pages == 1) "page" else "pages"}$size, ${pdf.size} bytes"
  }
}

/** The script of the shown page, which calls the JavaScript interfaces the app added to its WebView. */
object WebPages {
  /**
   * The shown page's script calls `<name>.<method>(args)` ([call] is `<name>.<method> <JSON array>`): the
   * @JavascriptInterface method of the object the app added under that name, with the JSON arguments
   * converted to its parameter types, on the bridge's own thread (a WebView's JavaBridge thread, not the
   * main one), while [js]'s main looper runs. Answers what the script gets: `return <value>`, or an error. [call]
   * `camera` or `video` is the page's own request ([ask]).
   */
  fun call(call: String, js: JsHost): String {
    val (target, json) = call.trim().split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "[]" } }
    val name = target.substringBeforeLast('.')
    val method = target.substringAfterLast('.')
    val web = SystemPart.shownViews().firstOrNull { it is WebView } as WebView? ?: return "error no page is shown"
    if (target == "camera" || target == "video") return ask(target, web, js)
    val bridge = (Shadow.extract(web) as ShadowWebView).getJavascriptInterface(name)
      ?: return "error the page has no interface $name"
    val args = runCatching { JSONArray(json) }.getOrElse { return "error arguments: ${it.message}" }
    val m = bridge.javaClass.methods.firstOrNull {
      it.name == method && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
    } ?: return "error $name.$method is not a function"
    val values = runCatching { m.parameterTypes.mapIndexed { i, type -> toJava(args.opt(i), type) } }
      .getOrElse { return "error arguments: ${it.message}" }
    var result: Result<Any?>? = null
    val thread = Thread({ result = runCatching { m.invoke(bridge, *values.toTypedArray()) } }, "JavaBridge")
    thread.start()
    js.idleUntil(5_000) { !thread.isAlive }
    js.idle()
    val got = result ?: return "error $name.$method has not returned after 5 s"
    return got.fold(
      { if (m.returnType == Void.TYPE) "return" else "return ${JSONObject.wrap(it) ?: "null"}" },
      { "error Java exception was raised during method invocation: ${(it as? InvocationTargetException)?.targetException ?: it}" }
    )
  }

  /**
   * The page [web] asks, as its script does: `camera` for the camera of its origin (getUserMedia), `video` for a video
   * through its file input ([VideoChooser]); the WebView hands the request to the app's chrome client (with none, it is
   * refused). What the page gets is told when it comes: `page: camera granted [<resources>]` or `denied`, `page: video
   * got <URI>` or `nothing`.
   */
  private fun ask(what: String, web: WebView, js: JsHost): String {
    val client = (Shadow.extract(web) as ShadowWebView).webChromeClient ?: WebChromeClient()
    if (what == "camera") {
      val url = Uri.parse(web.url ?: "about:blank")
      client.onPermissionRequest(CameraRequest(Uri.parse("${url.scheme}://${url.authority}/")) {
        AppProcess.tell("page: camera ${it?.let { "granted ${it.contentToString()}" } ?: "denied"}")
      })
    } else {
      val got = ValueCallback<Array<Uri>?> { AppProcess.tell("page: video got ${it?.joinToString() ?: "nothing"}") }
      if (!client.onShowFileChooser(web, got, VideoChooser())) got.onReceiveValue(null)
    }
    js.idle()
    return "asked"
  }

  /** A page's request for the camera (VIDEO_CAPTURE) from [origin]: [answered] hears the resources granted, or null if denied. */
  class CameraRequest(private val origin: Uri, private val answered: (Array<String>?) -> Unit) : PermissionRequest() {
    override fun getOrigin() = origin
    override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
    override fun grant(resources: Array<String>) = answered(resources)
    override fun deny() = answered(null)
  }

  /** A page's file input asking for a video recorded by the camera (type `file`, accepting any video type, `capture`). */
  class VideoChooser : WebChromeClient.FileChooserParams() {
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf("video/*")
    override fun isCaptureEnabled() = true
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("video/*")
  }

  /** A JSON argument as the bridge passes it to a Java parameter of [type]. */
  private fun toJava(value: Any?, type: Class<*>): Any? {
    val v = if (value == JSONObject.NULL) null else value
    return when (type) {
      String::class.java -> v?.toString()
      Int::class.javaPrimitiveType -> (v as? Number)?.toInt() ?: 0
      Long::class.javaPrimitiveType -> (v as? Number)?.toLong() ?: 0L
      Double::class.javaPrimitiveType -> (v as? Number)?.toDouble() ?: 0.0
      Float::class.javaPrimitiveType -> (v as? Number)?.toFloat() ?: 0f
      Short::class.javaPrimitiveType -> (v as? Number)?.toShort() ?: 0.toShort()
      Byte::class.javaPrimitiveType -> (v as? Number)?.toByte() ?: 0.toByte()
      Boolean::class.javaPrimitiveType -> v as? Boolean ?: false
      else -> throw IllegalArgumentException("a parameter of type ${type.simpleName} takes no JSON value")
    }
  }
}
