/*
 * Wraps an image file for upload. The constructor decodes the file into a Bitmap, builds a file
 * name and looks up a MIME type from the file extension, and getValue re-encodes the bitmap as
 * JPEG bytes.
 */
package com.dalrerix.fastlib.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

public class FormImage {
    private String mFileName;
    private Bitmap mBitmap;
    private String mMime;
    private File file;

    public FormImage(String url) {
        mBitmap = BitmapFactory.decodeFile(url);
        file = new File(url);
        // The current time in milliseconds is put in front of the path, e.g. 5000 and
        // "/sdcard/a.png" give "5000/sdcard/a.png".
        mFileName = new Date().getTime() + url;
        final String tmp = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath() + file.getName());
        // mMime stays null if no extension is returned or if the extension maps to no known type.
        if (null != tmp) {
            mMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(tmp);
        }
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Needs a decoded bitmap. Each call compresses again and returns a new array.
     */
    public byte[] getValue() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos); // 80是压缩质量
        byte[] bytes = baos.toByteArray();//字节数组输出流转换成字节数组
        return bytes;
    }

    public String getMime() {
        return mMime;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
