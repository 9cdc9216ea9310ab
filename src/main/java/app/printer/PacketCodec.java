/*
 * Converts between raw byte frames and printer data. encodeFrame wraps outgoing data in a header
 * and a CRC32 trailer. decodeFrame checks an incoming frame's CRC and sequence number before
 * unpacking its status bytes into a Packet, and decodeStatus spreads one status byte over
 * PrinterStatus fields. containsPacket finds a decoded packet in a list through Packet.equals, so
 * two replies with the same CRC bytes count as the same packet. Every method is static and keeps
 * no state.
 */
package app.printer;

import java.util.List;
import java.util.zip.CRC32;

import app.logging.LogUtils;

public abstract class PacketCodec {
    /**
     * Bit n of the status byte becomes the n-th field of PrinterStatus. For example, 0x05 sets
     * online and coverOpen.
     */
    public static PrinterStatus decodeStatus(byte status) {
        PrinterStatus printerStatus = new PrinterStatus();
        // The signed byte is sign-extended when widened, but each shift is masked to one bit, so
        // 0x88 still sets only paperOut and printError.
        printerStatus.online = (status & 1) == 1;
        printerStatus.drawerOpen = ((status >> 1) & 1) == 1;
        printerStatus.coverOpen = ((status >> 2) & 1) == 1;
        printerStatus.paperOut = ((status >> 3) & 1) == 1;
        printerStatus.busy = ((status >> 4) & 1) == 1;
        printerStatus.cutterError = ((status >> 5) & 1) == 1;
        printerStatus.overheated = ((status >> 6) & 1) == 1;
        printerStatus.printError = ((status >> 7) & 1) == 1;
        return printerStatus;
    }

    /**
     * 添加包头、包序号、长度和 crc 校验
     * 格式: { 0x1A, 0x17, seqNo, 长度低位, 长度高位 } + extDataBytes + crc32
     *
     * @param extDataBytes 包中数据
     * @param seqNo        包序号
     * @return 完整数据包
     */
    public static byte[] encodeFrame(byte[] extDataBytes, int seqNo) {
        // The layout is 5 header bytes, then the data, then 4 CRC bytes; with 3 data bytes the
        // array is 12 long and framelen is 7.
        byte[] skHead = new byte[5 + extDataBytes.length + 4]; // crc32
        int framelen = extDataBytes.length + 4; // 数据长度 + crc32
        skHead[0] = 0x1A; // magic header
        skHead[1] = 0x17;
        // Only the low 8 bits of seqNo survive, so 300 is sent as 44.
        skHead[2] = (byte) seqNo;
        // framelen is stored little-endian in two bytes, so only its low 16 bits are kept.
        skHead[3] = (byte) (framelen & 0x000000ff); // byte length.
        skHead[4] = (byte) (((framelen) >> 8) & 0x000000ff);
        System.arraycopy(extDataBytes, 0, skHead, 5, extDataBytes.length); // 复制包中数据。
        CRC32 crc = new CRC32();
        try {
            // The CRC covers the header and the data but not its own 4 trailing bytes.
            crc.update(skHead, 0, 5 + extDataBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long crc32 = crc.getValue();
        LogUtils.log("addHeadMessage", "-------------- 包序号：" + seqNo);
        LogUtils.log("addHeadMessage", "-------------- crc：" + crc32);
        // The CRC is written little-endian, low byte first, which is the order decodeFrame reads
        // it back in.
        skHead[5 + extDataBytes.length + 0] = (byte) (crc32 & 0x00000000000000ff);
        skHead[5 + extDataBytes.length + 1] = (byte) ((crc32 >> 8) & 0x00000000000000ff);
        skHead[5 + extDataBytes.length + 2] = (byte) ((crc32 >> 16) & 0x00000000000000ff);
        skHead[5 + extDataBytes.length + 3] = (byte) ((crc32 >> 24) & 0x00000000000000ff);
        return skHead;
    }

    /**
     * 拆包
     *
     * @param rebackData 收到的数据
     * @param seqNo      包序号
     * @return 校验失败或包序号不符时返回 null
     */
    public static Packet decodeFrame(byte[] rebackData, int seqNo) {
        // Eleven bytes is the smallest frame read here: 5 header bytes, the two status bytes at
        // indices 5 and 6, and the 4-byte CRC.
        if (rebackData == null || rebackData.length < 11) {
            return null;
        }
        int frameLen = rebackData.length;
        CRC32 crc = new CRC32();
        try {
            // Recomputes the CRC over everything except the last 4 bytes, matching how encodeFrame
            // computed it.
            crc.update(rebackData, 0, frameLen - 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long crc32 = crc.getValue();
        long crc32_recive = (rebackData[frameLen - 4] & 0xffL)
                + ((rebackData[frameLen - 3] & 0xffL) << 8)
                + ((rebackData[frameLen - 2] & 0xffL) << 16)
                + ((rebackData[frameLen - 1] & 0xffL) << 24);
        if (crc32 != crc32_recive) {
            return null;
        }
        // The sequence byte must equal seqNo or be 0xFF, which is accepted for any seqNo; bytes 0,
        // 1, 3 and 4 are not examined.
        if ((0x000000FF & (rebackData[2])) != seqNo && ((0x000000FF & (rebackData[2])) != 0xFF)) {
            return null;
        }
        Packet pk = new Packet();
        // mode stays 0x19 unless a style-0 frame carries bytes after the status bytes, in which
        // case it becomes 0x20.
        pk.mode = 0x19;
        // Bits 0 to 6 of byte 6 become flag0 to flag6; bit 7 is not read.
        pk.flag0 = (rebackData[6] & 0x00000001) == 1;
        pk.flag1 = ((rebackData[6] >> 1) & 0x00000001) == 1;
        pk.flag2 = ((rebackData[6] >> 2) & 0x00000001) == 1;
        pk.flag3 = ((rebackData[6] >> 3) & 0x00000001) == 1;
        pk.flag4 = ((rebackData[6] >> 4) & 0x00000001) == 1;
        pk.flag5 = ((rebackData[6] >> 5) & 0x00000001) == 1;
        pk.flag6 = ((rebackData[6] >> 6) & 0x00000001) == 1;
        // Byte 5 values 0 to 5 map to printStyle 0x11 to 0x16; any other value leaves printStyle
        // at -1.
        switch (rebackData[5]) {
            case 0x00:
                pk.printStyle = 0x11;
                if (frameLen > 11) {
                    // The payload is everything between byte 7 and the CRC; a 15-byte frame gives
                    // 4 payload bytes, taken from indices 7 to 10.
                    byte[] PacketMarkContext = new byte[frameLen - 11];
                    for (int i = 7; i < frameLen - 4; i++) {
                        PacketMarkContext[i - 7] = rebackData[i];
                    }
                    pk.payload = (PacketMarkContext);
                    pk.mode = 0x20;
                }
                break;
            case 0x01:
                pk.printStyle = 0x12;
                break;
            case 0x02:
                pk.printStyle = 0x13;
                break;
            case 0x03:
                pk.printStyle = 0x14;
                break;
            case 0x04:
                pk.printStyle = 0x15;
                break;
            case 0x05:
                pk.printStyle = 0x16;
                break;
        }
        // Keeping the received CRC bytes gives equals and containsPacket their comparison key.
        pk.checksum = new byte[]{rebackData[frameLen - 4], rebackData[frameLen - 3], rebackData[frameLen - 2], rebackData[frameLen - 1]};  // 校验码
        return pk;
    }


    public static boolean containsPacket(List<Packet> queue, Packet p) {
        // A null list or a null packet yields false instead of an exception.
        if (queue == null || p == null) {
            return false;
        }

        // List.contains calls Packet.equals, so a match means equal checksum bytes, not the same
        // object.
        return queue.contains(p);
    }

}
