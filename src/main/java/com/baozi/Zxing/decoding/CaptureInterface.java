/*
 * Contract a barcode capture screen implements so decoding code can reach its handler and
 * viewfinder and deliver decoded results.
 */
package com.baozi.Zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;

import com.baozi.Zxing.view.ViewfinderView;
import com.google.zxing.Result;

public interface CaptureInterface {
    Handler getHandler();

    void drawViewfinder();

    ViewfinderView getViewfinderView();

    void handleDecode(final Result result, Bitmap barcode);
}
