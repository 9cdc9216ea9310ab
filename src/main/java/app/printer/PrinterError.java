/*
 * Keeps the most recent error code and message in static fields shared by all callers; each setter
 * overwrites the previous value.
 */
package app.printer;

/**
 * SDK所有错误消息
 */
public abstract class PrinterError {
    /**
     * Stays 0xFFFF until setErrorCode is first called.
     */
    private static int errorCode = 0xFFFF;
    private static String message = "未知错误";

    /**
     * 返回最后一次错误码
     */
    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * 设置最新错误码
     */
    public static void setErrorCode(int errorCode) {
        PrinterError.errorCode = errorCode;
    }

    /**
     * 设置最新错误信息
     */
    public static void setMessage(String msg) {
        PrinterError.message = msg;
    }
}
