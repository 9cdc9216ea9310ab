/*
 * Pairs a pdfium document link with four edge coordinates and a mapped rectangle, all set once in
 * the constructor; the link is the one value read back out.
 */
package app.pdf.render;

import android.graphics.RectF;

import io.legere.pdfiumandroid.PdfDocument;

public class PdfLinkArea {
    private float left, top, right, bottom;
    private RectF mappedLinkRect;
    private PdfDocument.Link link;

    public PdfLinkArea(float left, float top, float right, float bottom, RectF mappedLinkRect, PdfDocument.Link link) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.mappedLinkRect = mappedLinkRect;
        this.link = link;
    }

    public PdfDocument.Link getLink() {
        return link;
    }
}
