/*
 * Contract for a barcode capture screen: it receives a decoded result with its bitmap and exposes
 * its viewfinder view, handler and a redraw call.
 */
package com.altelin.reactlib.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.quatavio.components.qrcodeview.zxing.view.ViewfinderView;

public interface CaptureInterface {
    void handleDecode(Result rawResult, Bitmap barcode);

    ViewfinderView getViewfinderView();

    Handler getHandler();

    void drawViewfinder();
}
