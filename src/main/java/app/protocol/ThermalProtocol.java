package app.protocol;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.printer.Transport;

/**
 * 热敏打印机（ESC/POS 光栅位图 GS v 0）
 */
public class ThermalProtocol extends PrintCommand {

    public ThermalProtocol(Transport type, String lastLogin) {
        super(type, lastLogin);
    }

    /**
     * GS v 0 m xL xH yL yH followed by one bit per dot, rows top to bottom, most significant bit
     * first. A pixel prints when it is opaque and its luma is below 128; the width is padded to
     * whole bytes with blank dots.
     */
    @Override
    public byte[] renderBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        byte[] out = new byte[8 + rowBytes * h];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0x00;
        out[4] = (byte) (rowBytes & 0xFF);
        out[5] = (byte) ((rowBytes >> 8) & 0xFF);
        out[6] = (byte) (h & 0xFF);
        out[7] = (byte) ((h >> 8) & 0xFF);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int luma = (Color.red(p) * 19595 + Color.green(p) * 38469 + Color.blue(p) * 7472) >> 16;
                if (Color.alpha(p) >= 128 && luma < 128) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
