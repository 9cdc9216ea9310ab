/*
 * Data transport choices handed to each protocol; PrinterClient defaults to TRANS_WIFI.
 */
package app.printer;

/**
 * 打印机数据传输方式
 */
public enum Transport {
    TRANS_WIFI, TRANS_BT, TRANS_USB
}
