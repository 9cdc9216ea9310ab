package com.quatavio.components.qrcodeview.zxing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码工具：图片文件解码、解码文本的编码修正
 */
public final class ZXingUtils {

    /**
     * 解码图片时长边的上限（像素），更大的图片按 2 的幂缩小后再解码
     */
    private static final int MAX_DECODE_SIDE = 1600;

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private ZXingUtils() {
    }

    /**
     * 修正解码文本的编码：二维码未声明编码时，ZXing 可能把 GBK 字节当作 ISO-8859-1 解出，
     * 字节是合法的 GBK 时按 GBK 重新解释；其余文本原样返回
     */
    public static String recode(String str) {
        if (str == null) {
            return "";
        }
        if (!Charset.forName("ISO-8859-1").newEncoder().canEncode(str)) {
            return str;
        }
        try {
            return Charset.forName("GBK").newDecoder().decode(ByteBuffer.wrap(str.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return str;
        }
    }

    /**
     * 同步解析图片文件中的二维码，失败（路径为空、不是图片、没有二维码）时返回 null。耗时操作，勿在主线程调用
     */
    public static String syncDecodeQRCode(String picturePath) {
        if (picturePath == null || picturePath.isEmpty()) {
            return null;
        }
        Bitmap bitmap = decodeSampled(picturePath);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Result result = decode(new BinaryBitmap(new HybridBinarizer(source)));
        if (result == null) {
            // 光照不均匀时混合二值化可能失败，再用全局直方图试一次
            result = decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        }
        return result == null ? null : result.getText();
    }

    private static Result decode(BinaryBitmap binaryBitmap) {
        MultiFormatReader reader = new MultiFormatReader();
        try {
            return reader.decode(binaryBitmap, HINTS);
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private static Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
