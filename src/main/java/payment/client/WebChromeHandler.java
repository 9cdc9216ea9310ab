/*
 * WebChromeClient that forwards JavaScript console errors to Logger and logs a page's completion
 * one second after its progress reaches 100. A private single-thread scheduler runs that delayed
 * log, and pendingTask holds the latest scheduled entry so that a newer report of 100 replaces it.
 */
package payment.client;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WebChromeHandler extends WebChromeClient {
    private static final String TAG = "a";
    private final ScheduledExecutorService scheduler = newScheduler();
    private ScheduledFuture pendingTask = null;

    private static ScheduledExecutorService newScheduler() {
        // One core thread that may time out after a second of idleness, so the scheduler keeps no
        // thread alive between page loads.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(1L, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        super.onConsoleMessage(consoleMessage);
        // Only ERROR level console messages are logged; warnings, plain logs and debug output are
        // dropped.
        switch (consoleMessage.messageLevel()) {
            case ERROR: {
                Logger.logError(TAG, "lineNumber: " + consoleMessage.lineNumber(), ",  message: " + consoleMessage.message(), ",  sourceId: " + consoleMessage.sourceId());
            }
            break;
            default:
                break;
        }
        // Returning false lets the WebView also handle the message in its default way.
        return false;
    }

    @Override
    public void onProgressChanged(WebView webView, int i) {
        super.onProgressChanged(webView, i);
        if (i == 100) {
            // A report of 100 within a second of the previous one cancels the earlier task, so one
            // burst of such reports produces a single log line.
            Future previousTask = this.pendingTask;
            if (previousTask != null) {
                previousTask.cancel(true);
                this.pendingTask = null;
            }

            // Log completion one second after the page reports full progress.
            pendingTask = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo(getTag(), "onProgressChanged, newProgress = 100");
                }
            }, 1L, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        super.onReceivedTitle(webView, title);
    }
}
