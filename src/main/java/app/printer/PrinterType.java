/*
 * Printer types whose ordinal order queryStyle relies on when it maps reply codes.
 */
package app.printer;

/**
 * 定义打印机打印机类型
 */
public enum PrinterType {
    PT_DOT24, PT_DOT9, PT_THERMAL, PT_INK
}
