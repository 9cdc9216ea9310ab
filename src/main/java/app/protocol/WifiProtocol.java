/*
 * Renders a bitmap for 24-pin printers: EscPosRasterizer writes its 24-dot bit-image commands into
 * a byte buffer, the rasterizer is released, and the buffered bytes are returned.
 */
package app.protocol;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.logging.EscPosRasterizer;
import app.printer.Transport;

/**
 * 24 针打印机（ESC/P 24 点位图，EscPosRasterizer.writeBitImage24）
 */
public class WifiProtocol extends PrintCommand {

    public WifiProtocol(Transport type, String lastLogin) {
        super(type, lastLogin);
    }

    @Override
    public byte[] renderBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EscPosRasterizer rasterizer = new EscPosRasterizer(bitmap);
        rasterizer.writeBitImage24(out);
        rasterizer.release();
        return out.toByteArray();
    }
}
