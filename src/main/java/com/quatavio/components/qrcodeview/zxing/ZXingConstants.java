/*
 * Holds shared constants for scanning, scan history and opening the photo album: three distinct
 * int codes and three string keys, each string equal to its own field name.
 */
package com.quatavio.components.qrcodeview.zxing;

public class ZXingConstants {

    /**
     * 扫描
     **/
    public static final int ScanRequestCode = 0x0333;
    public static final String ScanResult = "ScanResult";

    /**
     * 扫描记录
     **/
    public static final String ScanIsShowHistory = "ScanIsShowHistory";
    public static final String ScanHistoryResult = "ScanHistoryResult";
    public static final int ScanHistoryResultCode = 0x0222;

    /**
     * 开启相册
     **/
    public static final int ScanPhotosRequestCode = 0x0111;

}
