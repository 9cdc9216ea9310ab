/*
 * Wraps one protocol object chosen by printer type and forwards connection, status and send calls
 * to it, reporting false or -1 when that object is absent. The constructor records the transport
 * and address, then selects the 24-pin protocol through switchType. queryStyle later probes the
 * printer and updates currentType from its reply code. Static helpers render a bitmap through a
 * freshly built protocol, or turn HTML-tagged text into printer commands, without needing an
 * instance.
 */
package app.printer;

import android.graphics.Bitmap;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import app.logging.EscPosRasterizer;
import app.logging.LogUtils;

/**
 * 与打印机交互类
 */
public class PrinterClient {
    /**
     * Starts as PT_DOT24, which the constructor passes to switchType to build the first protocol
     * object.
     */
    private PrinterType currentType = PrinterType.PT_DOT24;
    private Transport transport = Transport.TRANS_WIFI;
    private String address;
    private app.protocol.PrintCommand myJmCMD = null;

    /**
     * 构造函数，创建打印机打印控制对象
     *
     * @param transType 打印机数据传输方式
     * @param address   打印机数据传输通道地址或密钥
     */
    public PrinterClient(Transport transType, String address) {
        this.transport = transType;
        this.address = address;
        // Must run after transport and address are set, because switchType passes both to the new
        // protocol's constructor.
        switchType(currentType);
    }

    public static byte[] printBitmap(PrinterType printerType, Bitmap bitmap) {
        // Builds a separate protocol bound to a fixed Wi-Fi endpoint, independent of any
        // PrinterClient instance; PT_INK has no protocol, so it yields null.
        app.protocol.PrintCommand cmd = createProtocol(printerType);
        if (cmd == null) {
            return null;
        }
        return cmd.renderBitmap(bitmap);
    }

    private static app.protocol.PrintCommand createProtocol(PrinterType type) {
        switch (type) {
            case PT_DOT24:
                return new app.protocol.WifiProtocol(Transport.TRANS_WIFI, "192.168.43.250:9100");
            case PT_THERMAL:
                return new app.protocol.ThermalProtocol(Transport.TRANS_WIFI, "192.168.43.250:9100");
            case PT_DOT9:
                return new app.protocol.Dot9Protocol(Transport.TRANS_WIFI, "192.168.43.250:9100");
        }
        // Reached only for PT_INK, the one type without a case.
        return null;
    }

    /**
     * 切换打印机类型
     *
     * @param type 打印机类型
     * @return 是否新建了该类型的通讯对象，false则表示不支持该类型或已是9针类型
     */
    private boolean switchType(PrinterType type) {
        // currentType is updated even for PT_INK, where no protocol object changes.
        this.currentType = type;
        switch (type) {
            case PT_DOT24: {        // DOT_24
                // The instanceof check keeps an existing protocol of the right class, so repeated
                // calls with the same type create nothing new.
                if (!(myJmCMD instanceof app.protocol.WifiProtocol)) {
                    clearProtocol();
                    myJmCMD = new app.protocol.WifiProtocol(transport, address);
                }
                return (true);
            }
            case PT_DOT9: {        //DOT9
                if (!(myJmCMD instanceof app.protocol.Dot9Protocol)) {
                    clearProtocol();
                    myJmCMD = new app.protocol.Dot9Protocol(transport, address);
                    // Unlike the other cases, DOT9 returns true only when a new object was
                    // created.
                    return (true);
                }
                return (false);
            }
            case PT_THERMAL: {        //THERMAL
                if (!(myJmCMD instanceof app.protocol.ThermalProtocol)) {
                    clearProtocol();
                    myJmCMD = new app.protocol.ThermalProtocol(transport, address);
                }
                return (true);
            }
            default: {
                return (false);
            }
        }
    }

    /**
     * 清除通讯协议对象
     */
    private void clearProtocol() {
        // Only drops the reference; close is not called on the old protocol.
        myJmCMD = null;
    }

    /**
     * 将含HTML标签简画图片文字内容转换为标准ESC/BTC指令
     *
     * @param content 含HTML标签简画图片文字内容
     * @return 标准 ESC/BTC 指令
     * @throws IOException
     * @throws XmlPullParserException 源文字内容不以XML格式语法构建时引发
     */
    public static byte[] encodeText(String content) throws IOException, XmlPullParserException {
        // Delegates to the printer library's singleton HTML parser; no client state is involved.
        com.dorvinix.printerlib.parser.HtmlPrinterParser mHp = com.dorvinix.printerlib.parser.HtmlPrinterParser.getInstance();
        return mHp.parseHtml(content);
    }

    /**
     * 关闭连接
     */
    public boolean close() {
        // Like the status queries, this returns false rather than failing when no protocol
        // exists.
        return myJmCMD != null && myJmCMD.close();
    }

    /**
     * 等待打印完成
     */
    public boolean waitForPrintDone() {
        // False when no protocol exists; otherwise the protocol's own answer.
        return myJmCMD != null && myJmCMD.waitForPrintDone();
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the protocol reference before the superclass finalizer runs.
        clearProtocol();
        super.finalize();
    }

    /**
     * 获取打印机型
     */
    public PrinterType getType() {
        return currentType;
    }

    /**
     * 打印机是否准备好
     */
    public boolean isReady() {
        return myJmCMD != null && myJmCMD.isConnected();
    }


    /**
     * 发送数据前的准备是否成功
     */
    public boolean preSendData() {
        return myJmCMD != null && myJmCMD.preSendData();
    }

    /**
     * 打印数据
     *
     * @param buff 数据指令
     * @return 发送结果，无通讯对象或数据为空时返回 -1
     */
    public int write(byte[] buff) {
        // Sends buff with the fixed extra arguments 512 and 0; -1 marks a missing protocol or a
        // null buffer.
        return (myJmCMD != null && buff != null)
                ? myJmCMD.sendData(buff, 512, 0)
                : -1;
    }

    /**
     * 通讯是否成功
     */
    public boolean queryStyle(boolean style) {
        // Call only while a protocol object exists, because myJmCMD is used directly here; a
        // failed mode switch returns false without setting an error message.
        boolean bConnected = myJmCMD.switchTransMode(style);
        if (bConnected) {
            int common;
            // true queries the printer status and false runs verifyPrinter; both return a numeric
            // type code.
            if (style) {
                common = myJmCMD.queryPrinterStatus();
            } else {
                common = myJmCMD.verifyPrinter();
                LogUtils.log("tag", "getPrinterStyleByOneWay ->" + common);
            }

            // Codes 0 to 2 index PrinterType directly as DOT24, DOT9 and THERMAL, and codes 4 and
            // 5 both map to index 3, PT_INK, so 5 becomes 3. Code 3, negative codes and anything
            // above 5 close the connection and fail.
            if ((common >= 0 && common <= 2) || common == 4 || common == 5) {
                if (common == 4 || common == 5) {
                    common = 3;
                }
                // Only currentType changes here; myJmCMD keeps whatever protocol class was already
                // in place.
                currentType = PrinterType.values()[common];
            } else {
                myJmCMD.close();
                LogUtils.log("----Remote--open", "获取类型失败");
                PrinterError.setMessage("获取打印机类型失败");
                return false;
            }
            // On success this turns on the rasterizer's static debug flag for the whole process.
            EscPosRasterizer.debug = true;
            LogUtils.log("-----Remote--open", "获取类型成功");
            return true;
        }
        return bConnected;
    }

}
