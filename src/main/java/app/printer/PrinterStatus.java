package app.printer;

/**
 * 打印机状态，由状态字节逐位解出（PacketCodec.decodeStatus）。
 * Bits as in a reply frame's flag byte: 0 online, 1 drawer open, 2 cover open, 3 paper out, 4 busy,
 * 5 cutter fault, 6 overheated, 7 print error.
 */
public class PrinterStatus {
    public boolean online = false;
    public boolean drawerOpen = false;
    public boolean coverOpen = false;
    public boolean paperOut = false;
    public boolean busy = false;
    public boolean cutterError = false;
    public boolean overheated = false;
    public boolean printError = false;
}
