/*
 * Decodes the sRect region of an image from a file descriptor into a Bitmap; setCallback registers
 * a DecoderCallback.
 */
package imagedecode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.FileDescriptor;

public interface RegionDecoderFactory {
    interface Callback2 {
    }

    void setCallback(DecoderCallback callback);

    Bitmap decodeRegion(FileDescriptor fd, Rect sRect, BitmapFactory.Options options);
}
