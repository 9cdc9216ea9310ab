/*
 * Renders a bitmap for 9-pin printers: EscPosRasterizer writes its 8-dot bit-image commands into a
 * byte buffer, the rasterizer is released, and the buffered bytes are returned.
 */
package app.protocol;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.logging.EscPosRasterizer;
import app.printer.Transport;

/**
 * 9 针打印机（ESC/P 8 点位图，两遍交错，EscPosRasterizer.writeBitImage8）
 */
public class Dot9Protocol extends PrintCommand {

    public Dot9Protocol(Transport type, String lastLogin) {
        super(type, lastLogin);
    }

    @Override
    public byte[] renderBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EscPosRasterizer rasterizer = new EscPosRasterizer(bitmap);
        rasterizer.writeBitImage8(out);
        rasterizer.release();
        return out.toByteArray();
    }
}
