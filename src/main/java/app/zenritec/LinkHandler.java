/*
 * Acts on taps on PDF link areas. A link with an external URI opens in an activity that can view
 * it. Otherwise a link with an internal destination makes the viewer jump to that page.
 */
package app.zenritec;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.github.barteksc.pdfviewer.PDFView;

import app.pdf.render.PdfLinkArea;
import io.sentry.android.core.SentryLogcatAdapter;

public class LinkHandler implements LinkListener {

    private static final String TAG = "a";

    private PDFView pdfView;

    public LinkHandler(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    private void goToPage(int pageNumber) {
        pdfView.jumpTo(pageNumber);
    }

    private void openUri(String uriString) {
        Uri uri = Uri.parse(uriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Context context = pdfView.getContext();
        // Checking for a resolving activity first avoids the exception startActivity throws when
        // none exists, and the miss is only logged as a warning.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            SentryLogcatAdapter.w(TAG, "No activity found for URI: " + uriString);
        }
    }

    @Override
    public void handle(PdfLinkArea linkArea) {
        String uri = linkArea.getLink().getUri();
        Integer destPageIdx = linkArea.getLink().getDestPageIdx();
        // A non-empty URI wins over a page target, and a link with neither does nothing.
        if (uri != null && !uri.isEmpty()) {
            openUri(uri);
        } else if (destPageIdx != null) {
            goToPage(destPageIdx);
        }
    }

}
