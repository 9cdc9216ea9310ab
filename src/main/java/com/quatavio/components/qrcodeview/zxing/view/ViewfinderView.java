/*
 * Keeps the framing area over the camera preview redrawing on a timer. onDraw paints nothing on
 * the canvas itself. While no result bitmap is set, each onDraw schedules a redraw of just the
 * framing rectangle 100 ms later, which keeps the loop going. The rectangle is computed lazily
 * from the display's real size and cached for the view's life. drawResultBitmap sets a bitmap,
 * which ends the loop until drawViewfinder clears it and invalidates again. Result points are
 * collected into a set that starts empty.
 */
package com.quatavio.components.qrcodeview.zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

/**
 * This view is overlaid on top of the camera preview and keeps the viewfinder area refreshed
 * while scanning.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 100L;
    private static final int OPAQUE = 0xFF;

    private static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    private Rect framingRect;
    private Bitmap resultBitmap;
    private int scannerAlpha;
    private Collection<ResultPoint> possibleResultPoints;
    private Collection<ResultPoint> lastPossibleResultPoints;
    private Context context;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        scannerAlpha = 0;
        possibleResultPoints = new HashSet<>(5);
    }

    private Rect getFramingRect() {
        // Computed once and cached, so later calls return the same rect even if the display size
        // changes afterwards.
        if (framingRect == null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager.getDefaultDisplay();
            Point outPoint = new Point();
            // 可能有虚拟按键的情况
            defaultDisplay.getRealSize(outPoint);

            // Example: on a 1080x2340 display, integer division gives a 756x1638 frame, left
            // offset (1080-756)/2=162 and top offset (2340-1638)/3=234. The rect is
            // (162,234,918,1872): centred horizontally and placed above centre vertically.
            int width = outPoint.x * 7 / 10;
            int height = outPoint.y * 7 / 10;

            int leftOffset = (outPoint.x - width) / 2;
            int topOffset = (outPoint.y - height) / 3;

            framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return framingRect;
    }


    public void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    public void drawViewfinder() {
        this.resultBitmap = null;
        try {
            invalidate();
        } catch (Exception e) {
            // Do nothing
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        if (frame == null) {
            return;
        }

        // A set result bitmap ends the animation: no further delayed invalidate is posted until
        // drawViewfinder clears it and invalidates.
        if (resultBitmap != null) {
            return;
        }


        // Request another update of the framing area at the animation interval.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);


    }
}
