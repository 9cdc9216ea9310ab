/*
 * Holds one rendered piece of a page: its page index, bitmap, covered bounds, completion flag and
 * rotation. The constructor sets every field, and rotation is the only one with a setter. Equality
 * depends only on the page index and the four bound edges, so renders that differ only in bitmap,
 * completeness or rotation are equal.
 */
package app.pdf.render;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class PageRender {
    private int pageIndex;
    private Bitmap bitmap;
    private RectF bounds;
    private boolean complete;
    private int rotation;

    public PageRender(int pageIndex, Bitmap bitmap, RectF bounds, boolean complete, int rotation) {
        this.pageIndex = pageIndex;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.complete = complete;
        this.rotation = rotation;
    }

    public int getRotation() {
        return rotation;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public RectF getBounds() {
        return bounds;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isComplete() {
        return complete;
    }

    // Two renders are equal when they cover the same page and the same bounds.
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PageRender)) {
            return false;
        } else {
            PageRender pageRender = (PageRender) obj;
            // Edges are floats compared with ==, so bounds that differ by any rounding (left 0.5f
            // against 0.50001f) make two renders unequal. A null bounds on either object throws
            // NullPointerException here.
            return pageRender.getPageIndex() == pageIndex && (pageRender.getBounds().left == bounds.left) &&
                    (pageRender.getBounds().right == bounds.right)
                    && (pageRender.getBounds().top == bounds.top) &&
                    (pageRender.getBounds().bottom == bounds.bottom);
        }
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }
}
