/*
 * Base WebViewClient that logs page starts, load errors and TLS certificate errors through Logger
 * and refuses to load pages with certificate errors.
 */
package payment.client;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public abstract class LoggingWebViewClient extends WebViewClient {
    private static final String TAG = "b";

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        Logger.logInfo(TAG, "onPageStarted");
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // The url comes from the WebView, not from the failing request, so a failed subresource is
        // reported under the current page's address.
        Logger.logError(TAG, "onReceivedError", ", url = " + webView.getUrl(), ", errorCode = " + webResourceError.getErrorCode(), ", errorDesc = " + webResourceError.getDescription());
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
        super.onReceivedSslError(webView, handler, sslError);

        // Cancelling tells the WebView not to proceed, so a page with a certificate error is never
        // shown; the error is logged after cancelling.
        handler.cancel();

        Logger.logError(TAG, "onReceivedSslError", ", url = " + webView.getUrl(), ", error = " + sslError.toString());
    }
}
