package app.logging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Turns a bitmap into ESC/POS bit image bands, either 24-dot bands or 16-row bands sent as two
 * 8-dot passes.
 */
public class EscPosRasterizer {

    public static boolean debug = false;

    private Bitmap bitmap = null;
    private Canvas canvas = null;

    private int width = 900;
    private int height = (int) (width * 0.8);
    private int bytesWritten = 0;

    public EscPosRasterizer(Bitmap bitmap) {
        int w = bitmap.getWidth();
        this.width = w;
        int h = bitmap.getHeight();
        this.height = h;

        // copy the source image onto a white background
        this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Transparent source pixels end up white here, so they print as no dot.
        canvas = new Canvas(this.bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Writes the image as ESC * bit image bands of 24 dots each.
     *
     * @param bImage stream to write the printer commands to
     * @return 1 on success, 0 if writing a band failed
     */
    public int writeBitImage24(OutputStream bImage) {

        // This is 3 bytes per column plus slack. For example, width 384 gives 1221 + 1024 bytes,
        // well above the 1161 a band needs.
        byte[] bytes = new byte[((this.width + 23)* 24 / 8) + 1024]; // + header and footer of commands

        // loops by 24-bit slices
        DataOutputStream output = null;
        boolean failed = false;
        try {
            output = new DataOutputStream(bImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The number of 24-row bands is rounded up. Height 50 gives 3 bands, and the last one is
        // padded with white.
        for (int k = 0; k <= ((this.height + 23) / 24) - 1; ++k) {
            bytes[0] = 0x1B;
            bytes[1] = 0x2A;
            bytes[2] = 39;
            // The column count is sent as low byte then high byte. Width 600 gives 0x58, 0x02.
            bytes[3] = (byte) (this.width & 0xFF);
            bytes[4] = (byte) (this.width >> 8);
            int pos = 5;
            boolean emptyImage = true;  // an empty band only advances the paper
            int emptyCount = 0, g;      // trailing empty columns
            // loops by columns, 3 bytes each
            for (int i = 0; i <= this.width - 1; ++i) {
                boolean emptyVertical = true;
                // loops by 3 bytes == by 24 bits
                for (g = 0; g <= 2; ++g) {
                    int dot = 0;
                    // loops by 8 bits
                    for (int k1 = 0; k1 <= 7; ++k1) {
                        // This is the row for band k, byte g, bit k1. The left shift puts the
                        // first row into the most significant bit.
                        int y = (24 * k) + (8 * g) + k1;
                        // per pixel
                        int curPixel = y < this.height ?      // rows below the image count as white
                                (bitmap.getPixel(i, y) & 0x00FFFFFF) :
                                0x00FFFFFF;  // white handling
                        dot = dot << 1;
                        final int grayCut = 230; // luminance at or below which a dot is printed
                        // The weights sum to 65536, so the shift yields a 0..255 luma. Mid gray
                        // 128 prints a dot; white 255 does not.
                        if (((0x00FF0000 & curPixel) >> 16)*19595
                          + ((0x0000FF00 & curPixel) >> 8)*38469
                          + (0x000000FF & curPixel)*7472 >> 16 <= grayCut) { // 16bitshift instead of expensive /65536
                            ++dot;
                            emptyImage = false;
                            emptyCount = 0;
                        }
                    }
                    bytes[pos++] = (byte) dot;

                    if (dot != 0) // NOT-zero dot found -- not empty vertical dots/column
                        emptyVertical = false;
                }
                // This counts blank columns since the last inked one, so only the trailing run is
                // left at the end of the band.
                if (emptyVertical)
                    ++emptyCount;
                else
                    emptyCount = 0;
            }
            // Only trailing blank columns are cut. Width 384 with 100 blank ones at the end sends
            // 284 columns and 300 fewer bytes.
            if (emptyImage == false && emptyCount > 0) { // check rollback
                // drop the trailing empty columns and shorten the width in the header
                pos = pos - emptyCount * 3;
                bytes[3] = (byte)((this.width - emptyCount) & 0xFF);
                bytes[4] = (byte)((this.width - emptyCount) >> 8);
            }
            // footer required
            if (emptyImage == false) {
                // CR prints the band, then ESC J feeds 0x18 = 24, matching the 24-row band height.
                bytes[pos++] = (byte) '\r';
                bytes[pos++] = 0x1B;
                bytes[pos++] = 0x4A;
                bytes[pos++] = 0x18;           // advance 0x18 dots
            }

            if (output != null)
                try {
                    // A blank band sends only the 3-byte feed, which keeps the paper spacing
                    // without any image data.
                    if (emptyImage) {
                        // empty band: only advance the paper
                        output.writeByte((byte)0x1B);
                        output.writeByte((byte)0x4A);
                        output.writeByte((byte)0x18);
                    }
                    else
                        output.write(bytes, 0, pos);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                    break;
                }
        }

        if (output != null)
            try {
            // The count covers every byte this stream wrote. Closing it also closes the caller's
            // stream.
            this.bytesWritten = output.size();
            output.flush();
            output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        return failed ? 0 : 1;
    }

    /**
     * Any write error stops all remaining bands and is only printed. The caller's stream is always
     * closed.
     *
     * @return 1 on success, 0 if writing failed
     */
    public int writeBitImage8(OutputStream bImage) {
        byte[] bytes;
        bytes = new byte[this.width + 1024];

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(bImage);

            // Height 50 gives 3 full bands plus 1 partial, so 4.
            int bands = this.height / 16;
            if ((this.height % 16) > 0)
                bands++;

            // each 16-row band is printed as two interleaved 8-dot passes
            for (int k = 0; k < bands; ++k) {
                for (int m = 0; m < 2; ++m) {   // m

                    bytes[0] = 0x1B;
                    bytes[1] = 0x2A;
                    bytes[2] = (byte) 1;
                    bytes[3] = (byte) (this.width & 0xFF);
                    bytes[4] = (byte) (this.width >> 8);
                    int pos = 5;
                    for (int i = 0; i < this.width; ++i) {
                        int dot = 0;
                        // Pass m takes rows m, m+2, ... m+14 of the band, giving 8 bits per column
                        // byte.
                        for (int k1 = m; k1 < 16; k1 += 2) {   // k1 = m + k1 (step 2)

                            int y = (16 * k) + k1;
                            // per pixel
                            int curPixel = y < this.height ?
                                    (bitmap.getPixel(i, y) & 0x00FFFFFF)
                                    : 0x00FFFFFF;  // white handling

                            dot = dot << 1;
                            // This compares the pixel luminance against the 0xE0 cut, so each
                            // channel counts by its weight.
                            if (((0x00FF0000 & curPixel) >> 16)*19595
                              + ((0x0000FF00 & curPixel) >> 8)*38469
                              + (0x000000FF & curPixel)*7472 >> 16 <= 0xE0) {
                                ++dot;
                            }
                        }
                        bytes[pos++] = (byte) dot;
                    }
                    // footer required
                    bytes[pos++] = (byte) '\r';
                    bytes[pos++] = 0x1B;
                    bytes[pos++] = 0x4A;
                    // advance amount after each pass
                    bytes[pos++] = (byte) (m == 0 ? 1 : 15);
                    output.write(bytes, 0, pos);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (output != null)
                try {
                    this.bytesWritten = output.size();
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        return 1;
    }

    /**
     * After this, writing would fail on the null bitmap, while width and height keep their values.
     */
    public void release() {
        bitmap = null;
        canvas = null;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
}
