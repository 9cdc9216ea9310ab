// Stand-in for pdfiumandroid's PdfDocument (io.legere:pdfiumandroid, not served): only its Link, a link on a PDF page.
package io.legere.pdfiumandroid;

import android.graphics.RectF;

public class PdfDocument {

    /**
     * A link on a page: its area, and either the page it leads to or the URI it opens.
     */
    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
