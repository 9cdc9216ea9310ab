/*
 * Encodes bitmaps as JPEG byte arrays aimed at a size limit in KB, and writes images under the
 * app's external files directory. compressImageFile decodes a file, subsampling when its longest
 * side exceeds SAFE_MAX_DIMENSION, and passes the bitmap to bitmapResizeGetBytes. That method
 * optionally scales the bitmap, lowers JPEG quality in steps of 5, and then binary-searches the
 * longest side, returning an empty array when nothing fits. Both save methods clear the
 * subdirectory's files before writing.
 */
package com.quatavio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public class BitmapUtil {

    // Longest side, in pixels, above which compressImageFile computes an inSampleSize.
    private static final int SAFE_MAX_DIMENSION = 8192;//最大像素

    /**
     * Bitmap 压缩并得到byte[] 遵循顺序 1 压缩质量 2压缩尺寸
     *
     * @param bitmap  源图片Bitmap
     * @param quality 目标大小（KB），<=0 时不压缩
     * @return 压缩后的bytes[]
     */
    public static byte[] bitmapResizeGetBytes(Bitmap bitmap, int quality) {
        // quality is a size limit in KB, not a JPEG quality; passing width and height of 0 skips
        // scaling.
        return bitmapResizeGetBytes(bitmap, quality, 0, 0);
    }

    // Always encodes as JPEG at quality 100, with no size limit.
    public static byte[] bitmapTopBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    private static java.io.File buildContextExtImageFile(Context context, String appSubDirName) {

        java.io.File appimg = new File(context.getExternalFilesDir(null), appSubDirName);

        // Only plain files are deleted, not subdirectories. Every save runs this, so a file
        // returned by an earlier save is removed by the next save into the same subdirectory.
        if (!appimg.exists()) {
            appimg.mkdirs();
        } else {
            // 先删除 Android/data/<包名>/files/<子目录> 下已存在的文件
            File[] files = appimg.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }

        // The name has the form img_<millis>.jpg, taken from the current time in milliseconds.
        String name = "img_" + System.currentTimeMillis() + ".jpg";
        return new File(appimg, name);
    }

    /**
     * 读取文件路径下的图片并进行压缩，返回byte[]
     *
     * @param filePath 文件路径
     * @param quality  目标大小（KB）
     * @return byte[]
     * @throws IOException
     */
    public static byte[] compressImageFile(String filePath, int quality) throws IOException {
        return compressImageFile(filePath, quality, 0, 0);
    }

    /**
     * 保存图片字节到指定目录并返回文件
     *
     * @param byteArray 图片字节数组
     * @return 保存后的图片文件
     * @throws IOException
     */
    public static File saveBitmapBytesToFile(Context context, String appSubDirName, byte[] byteArray) throws IOException {
        // 文件不存在时创建文件
        File imageFile = buildContextExtImageFile(context, appSubDirName);

        // try-with-resources closes the Sentry-wrapped stream even if the write throws, which can
        // leave a partial file behind.
        try (OutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(imageFile), imageFile)) {
            outputStream.write(byteArray);
            outputStream.flush();
        }
        return imageFile;
    }

    public static File saveBitmapToFile(Context context, String appSubDirName, Bitmap bitmap) throws IOException {
        // 文件不存在时创建文件
        File imageFile = buildContextExtImageFile(context, appSubDirName);
        try (OutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(imageFile), imageFile)) {
            // The boolean result of compress is not checked; the output is JPEG at quality 100
            // with no size limit.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
        }

        return imageFile;
    }

    public static byte[] bitmapResizeGetBytes(Bitmap bitmap, int quality, int width, int height) {
        Bitmap displayBitmap = bitmap;
        boolean needRecycle = false;

        // Scaling needs both sides to be positive and sets exactly the size given, so the aspect
        // ratio is not kept. Only a newly created bitmap is marked for recycling, never the
        // caller's.
        if (width > 0 && height > 0) {
            displayBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            needRecycle = displayBitmap != bitmap;
        }

        if (quality <= 0) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            displayBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            if (needRecycle) {
                displayBitmap.recycle();
            }
            return baos.toByteArray();
        }

        // Step 1: 先尝试压缩质量
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality_compress = 100;
        displayBitmap.compress(Bitmap.CompressFormat.JPEG, quality_compress, baos);
        // Quality stepping runs only when the quality-100 output is within three times the target.
        // Example: with a 200 KB target, a 500 KB output steps quality to 95, 90 and lower until
        // the size is at most 200 KB or quality reaches 50, while a 700 KB output goes straight to
        // step 2. Sizes are floored to whole KB, so output up to 1023 bytes over the target still
        // passes.
        if (baos.toByteArray().length / 1024 <= quality * 3) {
            while (baos.toByteArray().length / 1024 > quality && quality_compress > 50) {
                baos.reset();
                quality_compress -= 5;
                displayBitmap.compress(Bitmap.CompressFormat.JPEG, quality_compress, baos);
            }
        }// if

        // Step 2: 如果质量压缩后仍超过目标大小，使用二分法缩小图片尺寸
        if (baos.toByteArray().length / 1024 > quality) {
            int origWidth = displayBitmap.getWidth();
            int origHeight = displayBitmap.getHeight();
            int maxDim = Math.max(origWidth, origHeight);
            byte[] bestBytes = null;

            // 二分查找最大尺寸，使得压缩后满足目标大小
            int minDim = 200; // 最小保留200px
            int maxSearchDim = maxDim;

            // Searches longest sides from 200 up to, but not including, maxDim at quality 85.
            // Example: a 4000x3000 image first tries 2100, giving 2100x1575; a fit sets minDim to
            // 2101 and a miss sets maxSearchDim to 2100. Each later fit is larger than the last,
            // so bestBytes ends as the largest fit. With maxDim at most 200 the loop never runs.
            while (minDim < maxSearchDim) {
                int midDim = (minDim + maxSearchDim) / 2;
                float ratio = (float) midDim / Math.max(origWidth, origHeight);
                // Math.max keeps each side at least 1 px; for example, 4000x10 scaled to a longest
                // side of 200 gives 200x1, not 200x0.
                int newW = Math.max(1, (int) (origWidth * ratio));
                int newH = Math.max(1, (int) (origHeight * ratio));

                Bitmap scaled = Bitmap.createScaledBitmap(displayBitmap, newW, newH, true);
                ByteArrayOutputStream testBaos = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.JPEG, 85, testBaos);
                // The ratio is below 1, so scaled is a new bitmap and recycling it leaves
                // displayBitmap intact.
                scaled.recycle();

                int resultSize = testBaos.toByteArray().length / 1024;

                if (resultSize <= quality) {
                    // 结果满足目标大小，继续尝试更大的尺寸
                    bestBytes = testBaos.toByteArray();
                    minDim = midDim + 1;
                } else {
                    // 结果超过目标大小，尝试更小的尺寸
                    maxSearchDim = midDim;
                }
            }

            // 如果二分法没找到合适尺寸，再次二分查找尺寸，并在每个尺寸上进一步降低质量
            if (bestBytes == null) {
                int lowDim = 200;
                int highDim = maxDim;
                while (lowDim < highDim) {
                    int midDim = (lowDim + highDim) / 2;
                    float ratio = (float) midDim / Math.max(origWidth, origHeight);
                    int newW = Math.max(1, (int) (origWidth * ratio));
                    int newH = Math.max(1, (int) (origHeight * ratio));

                    Bitmap scaled = Bitmap.createScaledBitmap(displayBitmap, newW, newH, true);
                    ByteArrayOutputStream testBaos = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 85, testBaos);
                    int testQuality = 85;

                    // 进一步降低质量直到满足要求
                    while (testBaos.toByteArray().length / 1024 > quality && testQuality > 50) {
                        testBaos.reset();
                        testQuality -= 5;
                        scaled.compress(Bitmap.CompressFormat.JPEG, testQuality, testBaos);
                    }
                    scaled.recycle();

                    if (testBaos.toByteArray().length / 1024 <= quality) {
                        bestBytes = testBaos.toByteArray();
                        lowDim = midDim + 1;
                    } else {
                        highDim = midDim;
                    }
                }
            }

            // 仍未找到合适尺寸时返回空数组
            baos = new ByteArrayOutputStream();
            if (bestBytes == null) {
                bestBytes = new byte[0];
            }
            try {
                baos.write(bestBytes);
            } catch (IOException e) {
                // ByteArrayOutputStream 不会抛出该异常
            }
        }

        // Only the scaled copy made above is recycled; the caller's bitmap is left alone.
        if (needRecycle) {
            displayBitmap.recycle();
        }
        return baos.toByteArray();
    }

    /**
     * 读取文件路径下的图片并进行压缩，返回byte[]
     *
     * @param filePath 文件路径
     * @param quality  目标大小（KB）
     * @param width    压缩宽度（0表示不调整）
     * @param height   压缩高度（0表示不调整）
     * @return 压缩后的byte[]
     * @throws IOException
     */
    public static byte[] compressImageFile(String filePath, int quality, int width, int height) throws IOException {
        // Step 1: 先读边界
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(filePath), filePath)) {
            BitmapFactory.decodeStream(fis, null, bounds);
        }

        // Step 2: 计算采样率，以避免解码超大位图导致 OOM
        int inSampleSize = 1;
        int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
        if (maxDim > SAFE_MAX_DIMENSION) {
            // Example: a longest side of 16384 px gives 16384 / 8192 = 2, so the image is decoded
            // at half size.
            inSampleSize = Math.max(1, maxDim / SAFE_MAX_DIMENSION);
        }

        // Step 3: 用 inSampleSize 解码（可配合 inPreferredConfig 降低内存）
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSampleSize;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap sourceBitmap;
        // A second stream is opened because the bounds pass consumed the first one.
        try (FileInputStream fis2 = SentryFileInputStream.Factory.create(new FileInputStream(filePath), filePath)) {
            sourceBitmap = BitmapFactory.decodeStream(fis2, null, opts);
        }

        if (sourceBitmap == null) {
            throw new IOException("Failed to decode image: " + filePath);
        }

        try {
            return bitmapResizeGetBytes(sourceBitmap, quality, width, height);
        } finally {
            // Recycled even when compression throws; bitmapResizeGetBytes never recycles its
            // input, so this is the only recycle of sourceBitmap.
            sourceBitmap.recycle();
        }
    }
}
