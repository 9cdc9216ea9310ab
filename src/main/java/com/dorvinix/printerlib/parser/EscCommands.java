package com.dorvinix.printerlib.parser;

/**
 * ESC/POS commands used by HtmlPrinterParser. Two-byte values are sent low byte first.
 */
public class EscCommands {

    private EscCommands() {}

    /** GS ! n: character size; the high nibble is the width factor - 1, the low nibble the height factor - 1 (17 = double). */
    public static byte[] setCharacterSize(int n) {
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public static byte[] setAlignment(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /** GS L nL nH: left margin in dots. */
    public static byte[] setLeftMargin(int dots) {
        return new byte[]{0x1D, 0x4C, (byte) (dots & 0xFF), (byte) ((dots >> 8) & 0xFF)};
    }

    /** ESC ! n: print mode bits (8 = emphasized). */
    public static byte[] setPrintMode(int n) {
        return new byte[]{0x1B, 0x21, (byte) n};
    }

    /** GS W nL nH: printing area width in dots. */
    public static byte[] setPrintAreaWidth(int dots) {
        return new byte[]{0x1D, 0x57, (byte) (dots & 0xFF), (byte) ((dots >> 8) & 0xFF)};
    }

    /**
     * GS k: barcode. Types 0-6 (UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR) take the data
     * ended by NUL; type 73 (CODE128) takes a length byte, and data that does not choose a code
     * set itself ("{A", "{B", "{C") is sent in code set B.
     */
    public static byte[] printBarcode(int type, byte[] data) {
        if (type >= 65) {
            boolean hasSet = data.length >= 2 && data[0] == '{';
            int prefix = hasSet ? 0 : 2;
            byte[] cmd = new byte[4 + prefix + data.length];
            cmd[0] = 0x1D;
            cmd[1] = 0x6B;
            cmd[2] = (byte) type;
            cmd[3] = (byte) (prefix + data.length);
            if (!hasSet) {
                cmd[4] = '{';
                cmd[5] = 'B';
            }
            System.arraycopy(data, 0, cmd, 4 + prefix, data.length);
            return cmd;
        }
        byte[] cmd = new byte[3 + data.length + 1];
        cmd[0] = 0x1D;
        cmd[1] = 0x6B;
        cmd[2] = (byte) type;
        System.arraycopy(data, 0, cmd, 3, data.length);
        cmd[cmd.length - 1] = 0x00;
        return cmd;
    }
}
