/*
 * Connects a React Native module to a PrinterClient over Bluetooth and offers two print paths. The
 * text path encodes HTML with PrinterClient.encodeText and writes the bytes. The image path
 * renders HTML or a URL in an offscreen WebView on the UI thread, rasterizes it to a Bitmap, pads
 * it, converts it to printer image bytes and sends them in chunks. Connection state (joliPrinter,
 * connectedAddress, twoWayEnabled) is set by connectBluetooth and disconnectBluetooth and read by
 * the print methods. Both print methods resolve false until a connection exists. Promises are
 * resolved with true or false and never rejected.
 */
package com.quatavio.modules.printer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.quatavio.NativePrinterConnectorDorvinixModuleSpec;
import com.quatavio.context.DispatcherTaskScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.printer.PrinterClient;
import app.printer.Transport;

public class NativePrinterConnectorDorvinixModule extends NativePrinterConnectorDorvinixModuleSpec {
  private final String TAG = NativePrinterConnectorDorvinixModule.class.getSimpleName();
  private final ReactApplicationContext reactContext;
  /**
   * Current client, or null when disconnected. Replaced by connectBluetooth and reconnectPrinter,
   * closed by disconnectBluetooth, and used by every print path.
   */
  private PrinterClient joliPrinter;
  /**
   * Set only after a connection attempt succeeds. getConnectedBluetoothDevices reports it and
   * reconnectPrinter reuses it.
   */
  private String connectedAddress;
  /**
   * True only when the third, queryStyle(true) attempt in connectBluetooth succeeded. It selects
   * the handshake branch in htmlPrintBluetooth; reconnectPrinter resets it to false.
   */
  private boolean twoWayEnabled = false;
  public NativePrinterConnectorDorvinixModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public void connectorType(Promise promise) {
    WritableMap ret = Arguments.createMap();
    ret.putString("connectorCode", "dorvinix");
    ret.putString("connectorName", "映美");
    promise.resolve(ret);
  }

  @Override
  public void getConnectedBluetoothDevices(Promise promise) {
    // Reports at most one device. The name is looked up by matching "address" in
    // NativePrinterModule's found devices and falls back to "" when the module or the entry is
    // missing; with no connection the result is the JSON string "[]".
    NativePrinterModule nativePrinterModule = this.reactContext.getNativeModule(NativePrinterModule.class);
    List<Map<String, String>> connectedList = new ArrayList<>();
    if (connectedAddress != null) {
      Map<String, String> targetDevice = nativePrinterModule == null ? null :
          nativePrinterModule.getFoundDevices().stream().filter((device) -> connectedAddress.equals(device.get("address"))).findFirst().orElse(null);
      Map<String, String> connectedDevice = new HashMap<>();
      connectedDevice.put("name", targetDevice != null ? targetDevice.get("name") : "");
      connectedDevice.put("address", connectedAddress);
      connectedList.add(connectedDevice);
    }
    promise.resolve(JSON.toJSONString(connectedList));
  }

  @Override
  public void connectBluetooth(String address, Promise promise) {
    // Runs on the shared single-task executor, so it does not overlap disconnect, text printing or
    // sendBitmap. It tries three ways in order: ready right after construction, a
    // queryStyle(false) handshake, then a fresh client with queryStyle(true).
    DispatcherTaskScope.INSTANCE.getSingleTaskExecutor().execute(() -> {
      try {
        if (joliPrinter != null) {
          try { joliPrinter.close(); } catch (Exception closeErr) {
            Log.i(TAG, "Failed to close previous connection: ", closeErr);
          }
          joliPrinter = null;
        }
        // State is cleared before trying, so any failure below leaves the module disconnected.
        twoWayEnabled = false;
        connectedAddress = null;
        joliPrinter = new PrinterClient(Transport.TRANS_BT, address);
        if (joliPrinter.isReady()) {
          connectedAddress = address;
          promise.resolve(true);
          return;
        }
        try {
          // Exceptions from this one-way handshake are swallowed so the two-way attempt still
          // runs.
          boolean connected = joliPrinter.queryStyle(false);
          if (connected && joliPrinter.isReady()) {
            connectedAddress = address;
            promise.resolve(true);
            return;
          }
        } catch (Exception ignored) { }
        // The failed client is closed and a new one built after a 200 ms pause before the two-way
        // handshake.
        try { joliPrinter.close(); } catch (Exception ignored) { }
        try { Thread.sleep(200); } catch (InterruptedException ignored) { }
        joliPrinter = new PrinterClient(Transport.TRANS_BT, address);
        try {
          boolean twoWayConnected = joliPrinter.queryStyle(true);
          if (twoWayConnected && joliPrinter.isReady()) {
            twoWayEnabled = true;
            connectedAddress = address;
            promise.resolve(true);
            return;
          }
        } catch (Exception ignored) { }
        // All three attempts failed: release the client and report false.
        try { joliPrinter.close(); } catch (Exception ignored) { }
        joliPrinter = null;
        connectedAddress = null;
        promise.resolve(false);
      } catch (Exception error) {
        Log.i(TAG, "Catch Exception in connectBluetooth: ", error);
        // Catches failures such as the constructor throwing; the client is dropped without being
        // closed.
        joliPrinter = null;
        connectedAddress = null;
        promise.resolve(false);
      }
    });
  }

  @Override
  public void disconnectBluetooth(String address, Promise promise) {
    // The address argument is ignored; whatever client is current gets closed. If close throws,
    // joliPrinter and connectedAddress keep their values and the promise resolves false.
    DispatcherTaskScope.INSTANCE.getSingleTaskExecutor().execute(() -> {
      if (this.joliPrinter == null) {
        connectedAddress = null;
        promise.resolve(true);
        return;
      }
      try {
        this.joliPrinter.close();
        joliPrinter = null;
        connectedAddress = null;
        promise.resolve(true);
      } catch (Exception error) {
        Log.i(TAG, "Catch Exception in disconnectBluetooth: ", error);
        promise.resolve(false);
      }
    });
  }

  private byte[] html2PrintData(String html) throws Exception {
    // Every '&' is escaped, so input that already holds "&amp;" becomes "&amp;amp;".
    return PrinterClient.encodeText(html.replace("&", "&amp;"));
  }

  @Override
  public void htmlPrintBluetooth(String htmlString, Promise promise) {
    // Checked on the calling thread before the work is queued.
    if (this.joliPrinter == null) {
      promise.resolve(false);
      return;
    }
    DispatcherTaskScope.INSTANCE.getSingleTaskExecutor().execute(() -> {
      try {
        byte[] printData = html2PrintData(htmlString);
        // Two-way branch: preSendData, then one write of the whole buffer, then waitForPrintDone.
        // Any step returning false, or a short write, resolves false.
        if (twoWayEnabled) {
          boolean readyToSend = this.joliPrinter.preSendData();
          if (!readyToSend) {
            promise.resolve(false);
            return;
          }
          int writeRet = this.joliPrinter.write(printData);
          if (writeRet != printData.length) {
            promise.resolve(false);
            return;
          }
          boolean printDone = this.joliPrinter.waitForPrintDone();
          if (!printDone) {
            promise.resolve(false);
            return;
          }
          promise.resolve(true);
        } else {
          // One-way branch: 10240-byte chunks with no retry. For example, 25000 bytes go out as
          // 10240, 10240 and 4520, stopping at the first short write.
          final int chunkSize = 10240;
          for (int offset = 0; offset < printData.length; offset += chunkSize) {
            int end = Math.min(offset + chunkSize, printData.length);
            byte[] chunk = Arrays.copyOfRange(printData, offset, end);
            int ret = this.joliPrinter.write(chunk);
            if (ret != (end - offset)) {
              promise.resolve(false);
              return;
            }
          }
          promise.resolve(true);
        }
      } catch (Exception error) {
        Log.i(TAG, "Catch Exception in htmlPrintBluetooth: ", error);
        promise.resolve(false);
      }
    });
  }

  /* ---------- 图片模式打印 ----------
   * WebView 渲染 HTML → Bitmap → 点阵数据，分块发送给打印机。 */
  private static final int MAX_IMAGE_HEIGHT = 12000; // 截图允许的最大高度（px）
  private static final double DEFAULT_PAGE_LENGTH_MM = 139.7; // 默认页长 139.7mm（5.5 英寸）

  // 当前打印页长（mm），由 printHtmlImageBluetooth 传入
  private volatile double imagePageLengthMm = DEFAULT_PAGE_LENGTH_MM;

  // 防止并发的图片打印
  private volatile boolean imagePrinting = false;

  // 页初始化头：ESC @ 初始化，ESC ( U 设定单位，ESC ( C 设定页长（按 1/360 英寸换算）
  // @param lengthMm 页长（mm）
  private byte[] buildPageInitHeader(double lengthMm) {
    // The millimetre length is converted to 1/360-inch units and stored little-endian. The default
    // 139.7 mm gives 1980 = 0x07BC, sent as 0xBC then 0x07; only the low 16 bits are kept.
    int lines = (int) Math.round(lengthMm / 25.4 * 360.0);
    return new byte[] {
      0x1B, 0x40,                                  // ESC @ 初始化
      0x1B, 0x28, 0x55, 0x01, 0x00, 0x0A,          // ESC ( U 单位
      0x1B, 0x28, 0x43, 0x02, 0x00,                // ESC ( C 页长
      (byte) (lines & 0xFF), (byte) ((lines >> 8) & 0xFF) // 页长低/高字节
    };
  }

  /**
   * Case-insensitive, ignoring surrounding whitespace. Text counts as a full document if it starts
   * with a doctype or html tag, or contains "<head" or "<body" anywhere, so "<div><body>"
   * qualifies too.
   */
  private boolean isFullHtmlDocument(String html) {
    if (html == null) return false;
    String head = html.trim().toLowerCase();
    return head.startsWith("<!doctype") || head.startsWith("<html")
        || head.contains("<head") || head.contains("<body");
  }

  private boolean isHttpUrl(String html) {
    String head = html == null ? "" : html.trim().toLowerCase();
    return head.startsWith("http://") || head.startsWith("https://");
  }

  /**
   * Converts the width at 7.0866 px per mm, i.e. 180 per inch, so 80 mm gives round(566.93) = 567
   * px, with a minimum of 1. The promise is settled later by failSafe, captureHtmlImage or
   * sendBitmap, never here after the flag is set.
   */
  @Override
  public void printHtmlImageBluetooth(String html, double widthMm, double pageLengthMm, Promise promise) {
    if (this.joliPrinter == null) {
      promise.resolve(false);
      return;
    }
    // 防并发：imagePrinting=true 期间的重复调用直接返回 false
    if (imagePrinting) {
      promise.resolve(false);
      return;
    }
    // From here every outcome must pass through settleImagePrint, the only place that clears the
    // flag again.
    imagePrinting = true;
    // 页长 ≤0 或缺省时使用默认页长
    this.imagePageLengthMm = (pageLengthMm > 0) ? pageLengthMm : DEFAULT_PAGE_LENGTH_MM;
    // 纸宽 mm → 渲染宽度 px（1mm ≈ 7.086614 px）
    final int targetWidthPx = Math.max(1, (int) Math.round(widthMm * 7.086614173228347));
    // WebView 须在 UI 线程创建和操作
    reactContext.runOnUiQueueThread(() -> {
      // One-element arrays let the lambdas and the WebViewClient share mutable state on the main
      // looper. done[0] is a one-shot latch: the first path that sets it owns the promise, and
      // later callbacks return early.
      final WebView[] webViewRef = new WebView[1];
      final FrameLayout[] holderRef = new FrameLayout[1];
      final boolean[] done = new boolean[1];
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      // Stops a second polling loop from starting when onPageFinished fires more than once for a
      // URL load.
      final boolean[] stablePollStarted = new boolean[1];
      // Shared failure path for load errors, renderer loss, the 30 s timeout and setup exceptions.
      // The done check makes it settle only once.
      final Runnable failSafe = () -> {
        if (done[0]) return;
        done[0] = true;
        settleImagePrint(promise, false);
        cleanupImageCapture(webViewRef[0], holderRef[0]);
        webViewRef[0] = null;
        holderRef[0] = null;
      };
      try {
        // 固定 fontScale=1.0，使系统字体缩放不影响排版
        Configuration bypassConfig = new Configuration(reactContext.getResources().getConfiguration());
        bypassConfig.fontScale = 1.0f;
        Context bypassContext = reactContext.createConfigurationContext(bypassConfig);
        // 用该 context 创建独立的 WebView
        WebView webView = new WebView(bypassContext);
        // Stored at once so failSafe can destroy the WebView even if later setup throws.
        webViewRef[0] = webView;
        webView.setBackgroundColor(Color.WHITE);
        // 使用软件层绘制
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // FrameLayout 作为 WebView 的不可见宿主
        FrameLayout holder = new FrameLayout(reactContext);
        holder.setVisibility(View.INVISIBLE);
        holder.setLayoutParams(new FrameLayout.LayoutParams(targetWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.addView(webView, new FrameLayout.LayoutParams(targetWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT));
        holderRef[0] = holder;
        // 将不可见的宿主挂到当前 Activity 的 DecorView 上
        Activity act = reactContext.getCurrentActivity();
        // Without a current Activity, or if attaching throws, the holder stays detached and
        // loading still proceeds.
        if (act != null) {
          try {
            ViewGroup rootView = (ViewGroup) act.getWindow().getDecorView();
            rootView.addView(holder);
          } catch (Exception e) {
            Log.i(TAG, "holder attach fail: " + e.getMessage());
          }
        }
        // 初始尺寸：宽=targetWidthPx，高=1
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(targetWidthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
        // A placeholder 1 px height. captureHtmlImage lays the view out again at the measured page
        // height.
        webView.layout(0, 0, targetWidthPx, 1);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // 禁用 viewport 接管，按 targetWidthPx 宽度渲染
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        // 禁用缩放
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // 文字缩放固定为 100%
        settings.setTextZoom(100);
        webView.setInitialScale(100);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // 准备 HTML：URL / 全文档 / 片段 三种输入
        final String src = html == null ? "" : html;
        // Three input kinds: a URL is loaded directly and styled later by script; a full document
        // gets a width style injected; a fragment is wrapped in a minimal page.
        final boolean isUrl = isHttpUrl(src);
        final String htmlContent;
        if (isUrl) {
          htmlContent = null;
        } else if (isFullHtmlDocument(src)) {
          String styleTag = "<style>html,body{width:" + targetWidthPx
              + "px !important;margin:0 !important;padding:0 !important}</style>";
          // The lowercase copy is only used for detection. The (?i) pattern inserts the style
          // before the first closing head tag whatever its case.
          String lower = src.toLowerCase();
          if (lower.contains("</head>")) {
            htmlContent = src.replaceFirst("(?i)</head>", styleTag + "</head>");
          } else {
            // Without a closing head tag the style goes in front of everything, including any
            // doctype.
            htmlContent = styleTag + src;
          }
        } else {
          // The source is passed as a format argument, so '%' characters in it are inserted as
          // they are.
          htmlContent = String.format(
              "<html><head><meta name=\"viewport\" content=\"width=%d, initial-scale=1.0\"></head>"
              + "<body style=\"margin:0;padding:0;width:%dpx\">%s</body></html>",
              targetWidthPx, targetWidthPx, src);
        }
        // 非 URL 内容加载完 600ms 后截图；URL 则轮询等待页面稳定后截图
        webView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageFinished(WebView v, String url) {
            if (done[0]) return;
            if (!isUrl) {
              // Content is loaded as data, so a fixed 600 ms delay is given for layout before
              // capturing.
              mainHandler.postDelayed(() -> captureHtmlImage(v, targetWidthPx, promise, done, holderRef[0], mainHandler), 600L);
              return;
            }
            if (stablePollStarted[0]) return;
            stablePollStarted[0] = true;
            // URL pages can keep loading after this callback, so capture waits for the stability
            // poll.
            injectWidthAndWaitStable(v, targetWidthPx, promise, done, holderRef[0], mainHandler);
          }
          @Override
          public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
            failSafe.run();
          }
          @Override
          public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
            failSafe.run();
            // Returning true tells the WebView the renderer loss was handled, so the app process
            // is not terminated.
            return true;
          }
        });
        // 全局兜底超时 30 秒，保证 promise 一定结束
        mainHandler.postDelayed(failSafe, 30000L);
        // 触发加载
        if (isUrl) {
          // Surrounding whitespace, allowed by isHttpUrl, is removed before loading.
          webView.loadUrl(src.trim());
        } else {
          // The asset base URL makes relative links in the HTML resolve against the app's bundled
          // assets.
          webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "utf-8", null);
        }
      } catch (Exception error) {
        Log.i(TAG, "Catch Exception in printHtmlImageBluetooth: ", error);
        failSafe.run();
      }
    });
  }

  // 注入宽度样式后每 300ms 轮询，等待页面就绪、图片加载完且高度连续三次不变再截图；
  // 超过 12 秒则直接截图
  private void injectWidthAndWaitStable(final WebView v, final int targetWidthPx,
                                        final Promise promise, final boolean[] done,
                                        final FrameLayout holder, final Handler handler) {
    // Same width rule as the injected style tag, applied by script because the page comes from the
    // network.
    final String injectStyle = "(function(){"
        + "var s=document.createElement('style');"
        + "s.innerHTML='html,body{width:" + targetWidthPx + "px !important;margin:0 !important;padding:0 !important}';"
        + "document.head.appendChild(s);"
        + "})();";
    v.evaluateJavascript(injectStyle, null);
    final long startTime = System.currentTimeMillis();
    final int[] lastH = { 0 };
    final int[] stableCount = { 0 };
    // Each round evaluates MEASURE_JS and reschedules itself from inside the callback, so rounds
    // never overlap and are spaced by 300 ms plus evaluation time.
    Runnable poll = new Runnable() {
      public void run() {
        if (done[0]) return;
        v.evaluateJavascript(MEASURE_JS, result -> {
          if (done[0]) return;
          int[] parsed = parsePageMetrics(result);
          int ready = parsed[0];
          int imgsDone = parsed[1];
          int h = parsed[2];
          // Only rounds that are ready with images loaded count; other rounds neither add to nor
          // reset the count. Heights 800, 1200, 1200, 1200 give counts 1, 1, 2, 3, so capture
          // happens on the fourth round.
          if (ready == 1 && imgsDone == 1 && h > 0) {
            if (h == lastH[0]) {
              stableCount[0]++;
            } else {
              lastH[0] = h;
              stableCount[0] = 1;
            }
            if (stableCount[0] >= 3) {
              captureHtmlImage(v, targetWidthPx, promise, done, holder, handler);
              return;
            }
          }
          // After 12 s the page is captured in whatever state it is in; the 30 s failSafe is still
          // pending but returns once done is set.
          if (System.currentTimeMillis() - startTime > 12000) {
            captureHtmlImage(v, targetWidthPx, promise, done, holder, handler);
            return;
          }
          handler.postDelayed(this, 300);
        });
      }
    };
    poll.run();
  }

  /**
   * Samples a grid of about 20 by 20 points. A 567x1000 bitmap uses steps 28 and 50, giving 21
   * columns and 20 rows. A pixel counts as content if any colour channel is below 245; alpha is
   * ignored.
   */
  private boolean isBitmapBlank(Bitmap bitmap) {
    if (bitmap == null) return true;
    int stepX = Math.max(1, bitmap.getWidth() / 20);
    int stepY = Math.max(1, bitmap.getHeight() / 20);
    for (int x = 0; x < bitmap.getWidth(); x += stepX) {
      for (int y = 0; y < bitmap.getHeight(); y += stepY) {
        int pixel = bitmap.getPixel(x, y);
        if (((pixel >> 16) & 0xFF) < 245 || ((pixel >> 8) & 0xFF) < 245 || (pixel & 0xFF) < 245) return false;
      }
    }
    return true;
  }

  // 尝试把当前 WebView 内容栅格化成 Bitmap（首选直接绘制，回退走 Picture 路线）；
  // 结果为空白时返回 null
  private Bitmap tryCaptureOnce(WebView view, int targetWidthPx, int fullHeight) {
    Bitmap bitmap = null;
    // 1. 直接绘制
    try {
      // Filling with white first makes transparent page areas print as white.
      bitmap = Bitmap.createBitmap(targetWidthPx, fullHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(Color.WHITE);
      view.draw(canvas);
      if (!isBitmapBlank(bitmap)) return bitmap;
      // 空白：回收后走回退
      bitmap.recycle();
      bitmap = null;
    } catch (Exception e) {
      Log.i(TAG, "Catch Exception in tryCaptureOnce draw: ", e);
    }
    // 2. 回退：Picture 路线
    Picture picture = null;
    try {
      // The Picture path sizes the bitmap from the picture itself, which can differ from
      // targetWidthPx and fullHeight.
      picture = view.capturePicture();
      if (picture != null && picture.getWidth() > 0 && picture.getHeight() > 0) {
        bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas pc = new Canvas(bitmap);
        picture.draw(pc);
        if (!isBitmapBlank(bitmap)) return bitmap;
        bitmap.recycle();
        bitmap = null;
      }
    } catch (Exception e) {
      Log.i(TAG, "Catch Exception in tryCaptureOnce picture: ", e);
    }
    return null;
  }

  // 用 MEASURE_JS 测出页面高度，按该尺寸布局 WebView 后截图；
  // 高度超过 MAX_IMAGE_HEIGHT 时直接失败
  private void captureHtmlImage(WebView view, int targetWidthPx, Promise promise,
                                boolean[] done, FrameLayout holder, Handler uiHandler) {
    try {
      view.evaluateJavascript(MEASURE_JS, result -> {
        if (done[0]) return;
        try {
          int[] parsed = parsePageMetrics(result);
          int contentHeight = Math.max(1, view.getContentHeight());
          // The script's height is preferred; getContentHeight, at least 1, is used only when the
          // script gives 0 or cannot be parsed.
          int fullHeight = parsed[2] > 0 ? parsed[2] : contentHeight;
          // A page of 15000 px fails outright instead of being cut to 12000.
          if (fullHeight > MAX_IMAGE_HEIGHT) {
            done[0] = true;
            cleanupImageCapture(view, holder);
            settleImagePrint(promise, false);
            return;
          }
          // 用确定尺寸测量并布局 WebView
          view.measure(
              View.MeasureSpec.makeMeasureSpec(targetWidthPx, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(fullHeight, View.MeasureSpec.EXACTLY));
          // Laying the view out at the full height lets draw cover the whole page rather than the
          // initial 1 px.
          view.layout(0, 0, targetWidthPx, fullHeight);
          captureWebViewToBitmapAsync(view, targetWidthPx, fullHeight, 3, promise, done, holder, uiHandler);
        } catch (Exception error) {
          Log.i(TAG, "Catch Exception in captureHtmlImage: ", error);
          done[0] = true;
          cleanupImageCapture(view, holder);
          settleImagePrint(promise, false);
        }
      });
    } catch (Exception error) {
      Log.i(TAG, "Catch Exception in captureHtmlImage: ", error);
      done[0] = true;
      cleanupImageCapture(view, holder);
      settleImagePrint(promise, false);
    }
  }

  // 截图失败时间隔 200ms 重新绘制，最多尝试 retries 次；全部失败才 settle(false)
  private void captureWebViewToBitmapAsync(WebView view, int targetWidthPx, int fullHeight,
                                           int retries, Promise promise, boolean[] done,
                                           FrameLayout holder, Handler uiHandler) {
    // Another path may have settled the promise during the 200 ms wait.
    if (done[0]) return;
    Bitmap bitmap = tryCaptureOnce(view, targetWidthPx, fullHeight);
    if (bitmap != null) {
      done[0] = true;
      cleanupImageCapture(view, holder);
      sendBitmap(bitmap, promise);  // sendBitmap 负责 recycle
      return;
    }
    // The count includes the first try: starting at 3 gives tries at about 0, 200 and 400 ms.
    if (retries > 1) {
      uiHandler.postDelayed(() ->
          captureWebViewToBitmapAsync(view, targetWidthPx, fullHeight, retries - 1, promise, done, holder, uiHandler),
          200L);
      return;
    }
    done[0] = true;
    cleanupImageCapture(view, holder);
    settleImagePrint(promise, false);
  }

  // 解除并发锁并返回打印结果
  private void settleImagePrint(Promise promise, boolean ok) {
    // The flag is cleared before resolving, so a new print started from the resolve handler is not
    // refused.
    imagePrinting = false;
    promise.resolve(ok);
  }

  /**
   * Accepts nulls. Removing the holder from its parent and destroying the WebView each swallow
   * their own errors.
   */
  private void cleanupImageCapture(WebView view, FrameLayout holder) {
    if (holder != null) {
      try {
        android.view.ViewParent parent = holder.getParent();
        if (parent != null) ((ViewGroup) parent).removeView(holder);
      } catch (Exception ignored) { }
    }
    if (view != null) {
      try { view.destroy(); } catch (Exception ignored) { }
    }
  }

  // 返回页面是否就绪、图片是否加载完以及页面高度的 JSON
  private static final String MEASURE_JS = "(function(){"
      + "var d=document.documentElement,b=document.body;"
      + "var imgs=Array.prototype.slice.call(document.images||[]);"
      + "var imgsDone=imgs.every(function(i){return i.complete;});"
      + "var h=Math.max(d.scrollHeight,b.scrollHeight,d.clientHeight,b.clientHeight);"
      + "return JSON.stringify({ready:document.readyState==='complete',imgs:imgsDone,h:h});"
      + "})();";

  // evaluateJavascript 结果 JSON 解析成 [ready, imgs, h]。
  // 结果可能是带引号包裹、内部 \" 转义的字符串，需先剥层
  private int[] parsePageMetrics(String result) {
    // A script that returns a string comes back JSON-quoted. The outer quotes are stripped and
    // only \" is unescaped, so {"ready":true,"imgs":true,"h":1830} yields [1, 1, 1830]. Null,
    // "null" or unparsable input yields [0, 0, 0].
    int ready = 0;
    int imgs = 0;
    int height = 0;
    if (result != null && !"null".equals(result) && result.length() >= 2) {
      String json = result;
      if (json.charAt(0) == '\"' && json.charAt(json.length() - 1) == '\"') {
        json = json.substring(1, json.length() - 1).replace("\\\"", "\"");
      }
      try {
        JSONObject obj = new JSONObject(json);
        ready = obj.optBoolean("ready", false) ? 1 : 0;
        imgs = obj.optBoolean("imgs", false) ? 1 : 0;
        height = obj.optInt("h", 0);
      } catch (Exception e) {
        // 解析失败时各项保留 0
      }
    }
    return new int[] { ready, imgs, height };
  }

  // 关闭旧连接，用保存的 connectedAddress 重新建立单向连接
  private boolean reconnectPrinter() {
    // Reconnects in one-way mode only. connectedAddress is kept even when this fails, and a failed
    // new client stays in joliPrinter.
    try {
      if (joliPrinter != null) {
        try { joliPrinter.close(); } catch (Exception ignored) { }
        joliPrinter = null;
      }
      if (connectedAddress == null) return false;
      twoWayEnabled = false;
      joliPrinter = new PrinterClient(Transport.TRANS_BT, connectedAddress);
      boolean connected = joliPrinter.queryStyle(false);
      return connected && joliPrinter.isReady();
    } catch (Exception error) {
      Log.i(TAG, "Catch Exception in reconnectPrinter: ", error);
      return false;
    }
  }

  // 后台线程把 Bitmap 转成点阵数据并分块发送
  private void sendBitmap(Bitmap bitmap, Promise promise) {
    // Queued on the single-task executor, so it waits behind any connect or text print in
    // progress.
    DispatcherTaskScope.INSTANCE.getSingleTaskExecutor().execute(() -> {
      try {
        // One reconnect attempt, using the address saved by connectBluetooth.
        if (this.joliPrinter == null || !this.joliPrinter.isReady()) {
          // 打印机未就绪时重连一次，不通才放弃
          if (!reconnectPrinter()) {
            bitmap.recycle();
            settleImagePrint(promise, false);
            return;
          }
        }
        // padBitmap may recycle its input and return a new bitmap, so after this point only padded
        // is recycled.
        Bitmap padded = padBitmap(bitmap);
        byte[] imageBytes = PrinterClient.printBitmap(this.joliPrinter.getType(), padded);
        if (imageBytes == null || imageBytes.length == 0) {
          padded.recycle();
          settleImagePrint(promise, false);
          return;
        }
        // 数据 = 页初始化头 + 图像数据 + FF 换页
        byte[] pageInit = buildPageInitHeader(imagePageLengthMm);
        // The header is 15 bytes, so 30000 image bytes give 30016 in total, sent as chunks of
        // 10240, 10240 and 9536.
        int totalSize = pageInit.length + imageBytes.length + 1;
        byte[] printData = new byte[totalSize];
        int pos = 0;
        System.arraycopy(pageInit, 0, printData, pos, pageInit.length);
        pos += pageInit.length;
        System.arraycopy(imageBytes, 0, printData, pos, imageBytes.length);
        pos += imageBytes.length;
        printData[pos] = 0x0C;  // FF 末尾
        padded.recycle();

        // 分块发送，每块最多尝试 3 次
        final int chunkSize = 10240;
        int offset = 0;
        int chunkIdx = 0;
        while (offset < printData.length) {
          int end = Math.min(offset + chunkSize, printData.length);
          byte[] chunk = Arrays.copyOfRange(printData, offset, end);
          int written = -1;
          // Up to three writes per chunk with 300 ms pauses. Each retry sends the whole chunk
          // again.
          for (int attempt = 0; attempt < 3; attempt++) {
            written = this.joliPrinter.write(chunk);
            if (written == chunk.length) break;
            try { Thread.sleep(300L); } catch (InterruptedException ignoreInterrupt) { }
          }
          // Chunks already written stay sent; the page is left partial and the result is false.
          if (written != chunk.length) {
            Log.i(TAG, "sendBitmap chunk " + chunkIdx + " failed");
            settleImagePrint(promise, false);
            return;
          }
          offset = end;
          chunkIdx++;
        }
        settleImagePrint(promise, true);
      } catch (Exception error) {
        Log.i(TAG, "Catch Exception in sendBitmap: ", error);
        // The bitmap may already be recycled here, so recycle errors are swallowed.
        try { bitmap.recycle(); } catch (Exception ignore) { }
        settleImagePrint(promise, false);
      }
    });
  }

  // 宽度补齐到 8 的倍数、高度补齐到 24 的倍数，补齐区域填白；无需补齐时原样返回
  private Bitmap padBitmap(Bitmap src) {
    // Example: 567x1830 becomes 568x1848, since (567+7)/8*8 = 568 and (1830+23)/24*24 = 77*24 =
    // 1848. When a new bitmap is made, the source is recycled.
    int w = src.getWidth();
    int h = src.getHeight();
    final int LINE_H = 24;  // 高度对齐粒度
    int paddedW = (w + 7) / 8 * 8;        // 宽度按 8 像素对齐
    int paddedH = (h + LINE_H - 1) / LINE_H * LINE_H;  // 高度向上对齐到 24
    if (paddedW == w && paddedH == h) return src;
    Bitmap padded = Bitmap.createBitmap(paddedW, paddedH, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(padded);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(src, 0, 0, null);  // 内容居左上，补齐区域留白
    src.recycle();
    Log.i(TAG, "padBitmap " + w + "x" + h + " -> " + paddedW + "x" + paddedH);
    return padded;
  }

}
