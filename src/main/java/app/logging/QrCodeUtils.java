/*
 * Turns text into a black-and-white barcode bitmap with the ZXing writer. A short type name picks
 * the format. The encoded matrix is then drawn pixel by pixel at the requested size. If encoding
 * throws a WriterException, null comes back.
 */
package app.logging;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public abstract class QrCodeUtils {

    // Generate a barcode bitmap
    public static Bitmap encodeBarcode(String barcodeType, String contents, int width, int height) {
        final String CHARSET = "utf-8";

        Bitmap image = null;
        BitMatrix bitMatrix = null;
        MultiFormatWriter writer = new MultiFormatWriter();
        // The hints ask for UTF-8 text, the highest QR error correction level and no quiet-zone
        // margin, so the code fills the whole bitmap.
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, CHARSET);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 0);

        BarcodeFormat format = null;

        // A null type throws a NullPointerException here, and a name not listed below leaves
        // format null for the encoder.
        switch (barcodeType) {
            case "qr":
                format = BarcodeFormat.QR_CODE;
                break;
            case "codabar":
                format = BarcodeFormat.CODABAR;
                break;
            case "code128":
                format = BarcodeFormat.CODE_128;
                break;
            case "code39":
                format = BarcodeFormat.CODE_39;
                break;
            case "en8":
                format = BarcodeFormat.EAN_8;
                break;
            case "ean13":
                format = BarcodeFormat.EAN_13;
                break;
            case "itf":
                format = BarcodeFormat.ITF;
                break;
            case "upc-a":
                format = BarcodeFormat.UPC_A;
                break;
            case "upc-e":
                format = BarcodeFormat.UPC_E;
                break;
        }

        try {
            bitMatrix = writer.encode(contents, format, width, height, hints);

            // Pixels are stored row by row at index y * width + x, so at width 200 the pixel (3,
            // 2) lands at 403. Set matrix bits become opaque black and the others opaque white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y))
                        pixels[y * width + x] = 0xff000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            // ARGB_4444 keeps four bits per channel, which still holds pure black and pure white
            // exactly.
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            image.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Stays null when encoding failed.
        return image;
    }
}
