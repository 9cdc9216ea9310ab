/*
 * Talks to a printer over a Wi-Fi or Bluetooth transport chosen in the constructor, using frames
 * that start with 0x1A and carry a command byte, a sequence byte and a little-endian length that
 * counts the bytes after the five-byte header, ending in a four-byte CRC32. switchTransMode
 * connects and, when asked, calls switchBidirectional, whose result gates the framed features; a
 * framed job then runs preSendData, sendData and waitForPrintDone in that order. Each framed
 * request is written to the connection and answered through receivePackages, which rebuilds reply
 * frames from raw reads under timer-driven deadlines. The static packetSeq and savedSeq are shared
 * by every instance, and side queries borrow a random sequence and then restore the saved one.
 * Failures are reported by setting PrinterError codes and messages alongside false, -1 or null
 * returns.
 */
package app.protocol;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import app.printer.Packet;
import app.printer.PacketCodec;
import app.printer.PrinterError;
import app.printer.PrinterStatus;
import transport.BluetoothTransport;
import transport.Transport;
import transport.WifiTransport;
import app.logging.ByteUtils;
import app.logging.LogUtils;
import app.logging.StringUtils;

/**
 * Most state belongs to one connection, but packetSeq, savedSeq and pendingPackets are static, so
 * two instances driving different printers share one sequence counter and one pending list. The
 * stage flags resetOk, clearOk, startOk, sendOk, statusChecked, preparedOk, fullySent and printing
 * are written by preSendData, sendData and waitForPrintDone. retryCount is shared by sendPackets,
 * clearCache and queryStatus. receiving is the stop flag for receivePackages and is cleared from
 * Timer threads as well as from the reading thread.
 */
public abstract class PrintCommand {
    /** 包序号 */
    private static int packetSeq;
    /** 缓存包序号 */
    private static int savedSeq;
    /** 未发送成功的数据包 */
    private static List pendingPackets;
    /** 打印机返回的附加信息 */
    private String printerInfo;
    /** 日志标签 */
    private final String logTag = "TJmCmdBase";
    public byte[] receiveBuffer = null;
    /** 连接对象 */
    private Transport connection = null;
    /** 重试发送计数 */
    private int retryCount = 0;
    /** 标记是否在发送数据 */
    private boolean inSend;
    /** 发送间隔时长 */
    private int delayMs;
    /** 标记是否一直等待接收 */
    private boolean receiving = true;
    /** 包序号重置成功 */
    private boolean resetOk = false;
    /** 缓存清除成功 */
    private boolean clearOk = false;
    /** 发送开始指令成功 */
    private boolean startOk = false;
    /** 数据发送成功 */
    private boolean sendOk = false;
    /** 检查打印机状态 */
    private boolean statusChecked = false;
    /** 准备就绪 */
    private boolean preparedOk = false;
    /** 已发送完成 */
    private boolean fullySent = false;
    /** 正在打印 */
    private boolean printing = false;
    /** 数据包发送中断 */
    private boolean aborted = false;
    /** 防丢单功能 */
    private boolean antiLossEnabled = false;

    /**
     * For TRANS_WIFI, lastLogin must be "host:port". For TRANS_BT it is passed unchanged to
     * BluetoothTransport. Any other value leaves connection null, so ensureConnected fails with
     * code 1, and close and isConnected return false.
     */
    public PrintCommand(app.printer.Transport cmd, String lastLogin) {
        switch(cmd) {
            /** WIFI连接 */
            case TRANS_WIFI:
                // Integer.parseInt throws NumberFormatException when the text after the colon is
                // not a decimal number, so a malformed address fails here rather than at connect
                // time.
                String[] strIp = StringUtils.split(lastLogin, ":");
                connection = new WifiTransport(strIp[0], Integer.parseInt(strIp[1]));
                break;
            /** 蓝牙连接 */
            case TRANS_BT:
                connection = new BluetoothTransport(lastLogin);
                break;
            default:
                break;
        }
    }

    /**
     * 获取结束指令
     * @return byte[] 结束指令数据
     */
    private byte[] endCmd() {
        // Eight fixed bytes that sendEnd sends as the payload of one framed packet. They differ
        // from startCmd only in the fifth byte (0x07 against 0x06). A new array is built on each
        // call, so a caller may keep or change the result.
        byte[] cmd = new byte[]{
                0x1B, 0x1D, 0x1E, 0x05, 0x07, 0x1B, 0x1D, 0x1F
        };
        return cmd;
    }

    /**
     * 获取开始指令
     * @return byte[] 开始指令数据
     */
    private byte[] startCmd() {
        // Payload for sendStart. Its length of 8 is what sendStart compares with the byte count
        // that sendPackets reports.
        byte[] cmd = new byte[]{
                0x1B, 0x1D, 0x1E, 0x05, 0x06, 0x1B, 0x1D, 0x1F
        };
        return cmd;
    }

    /**
     * 发送数据包增加序号
     */
    private void advanceSeq() {
        // Cycles through 1..0xFD: 0xFC becomes 0xFD, and 0xFD wraps to 1. It never produces 0, so
        // a sequence of 0 only comes from resetSeq, and it never reaches 0xFF, the sequence byte
        // that resetSeq sends.
        if (packetSeq < 0xFD) {
            packetSeq = packetSeq + 1;
        } else {
            packetSeq = 1;
        }
    }

    /**
     * 发送指令错误判断
     * @param packet 接收数据
     * @return boolean 是否继续发送数据
     */
    private boolean shouldRetry(Packet packet) {
        // The return value means the frame was accepted. 17 and 22 return true and let sendPackets
        // move on. 18 to 21 record a message and code and return false, which makes sendPackets
        // resend the same frame. Any other value also returns false but leaves PrinterError
        // untouched.
        switch (packet.printStyle) {
            case 18:
                PrinterError.setMessage("数据包错误");
                PrinterError.setErrorCode(16465);
                return false;
            case 19:
                PrinterError.setMessage("数据校验错误");
                PrinterError.setErrorCode(16466);
                return false;
            case 20:
                PrinterError.setMessage("打印机接收缓冲区满");
                PrinterError.setErrorCode(16467);
                return false;
            case 21:
                PrinterError.setMessage("打印机接收数据超时");
                PrinterError.setErrorCode(16468);
                return false;
            case 22:
                return true;
            case 17:
                return true;
        }
        return false;
    }

    /**
     * 检查应答中的打印机错误状态
     * @param packet 接收数据
     * @return boolean 是否有错误
     */
    private boolean hasError(Packet packet) {
        // Checks the status flags in a fixed priority and reports only the first one found: with
        // both cover open (flag2) and paper out (flag3) set, the code is 24579. flag0 works the
        // other way round: it must be true, and false is reported as offline.
        if (!packet.flag0) {
            PrinterError.setErrorCode(24577);
            PrinterError.setMessage("打印机未联机");
            return true;
        } else if (packet.flag1) {
            PrinterError.setErrorCode(24578);
            PrinterError.setMessage("钱箱打开");
            return true;
        } else if (packet.flag2) {
            PrinterError.setErrorCode(24579);
            PrinterError.setMessage("上盖打开");
            return true;
        } else if (packet.flag3) {
            PrinterError.setErrorCode(24580);
            PrinterError.setMessage("纸尽");
            return true;
        } else if (packet.flag5) {
            PrinterError.setErrorCode(24581);
            PrinterError.setMessage("切刀故障");
            return true;
        } else if (packet.flag6) {
            PrinterError.setErrorCode(24582);
            PrinterError.setMessage("打印机过热");
            return true;
        }
        return false;
    }

    /**
     * 确定连接信息
     * @return boolean
     */
    private boolean ensureConnected() {
        // A null connection counts as a failed connection. Code 1 and its message are written only
        // when the connection fails.
        boolean connected = connection != null ? connection.connect() : false;
        if (!connected) {
            PrinterError.setErrorCode(1);
            PrinterError.setMessage("打印机连接失败");
        }
        return connected;
    }

    /**
     * 接收包信息
     * @param waitSingle false=收到一个包即停止 true=收到limit个包后停止
     * @param limit 设置最多接收包个数
     * @return List<Packet>
     */
    private List receivePackages(final boolean waitSingle, final int limit) {
        // Reads raw chunks into cbuffer, copies them behind the seq bytes already held in rbuffer,
        // and cuts complete frames out of rbuffer. A frame is complete when seq - 5 equals its
        // length field; for example, length bytes 0x04 0x00 need 9 buffered bytes. Every caller in
        // this class passes waitSingle false with limit 1, so the first accepted reply ends the
        // call. The list returned is never null; it is empty when a timer fired or the read
        // failed, and the reason is left in PrinterError.
        List packages = new ArrayList();
        /** 已接收的字节长度 */
        int seq = 0;
        /** 正常数据包 */
        Packet packet;
        /** 每收到的数据包计数 */
        int n = 0;
        /** 标记是否需要查找包头 */
        boolean isFirstReceive = true;
        /** 操作超时计数器 */
        Timer timer, timer1;

        /** 待解析的数据 */
        byte[] rbuffer = new byte[1024];
        /** 读出的流 */
        byte[] cbuffer = new byte[1024];
        // Must be set before any timer is scheduled, because the TimerTasks below only ever clear
        // it and the while loop exits on the next pass after they do.
        receiving = true; // 标记一直等待接收
        timer = new Timer();
        timer1 = null;
        int errorLen;
        // Overall 7000 ms deadline for the first data. It is cancelled as soon as any bytes
        // arrive, and later deadlines are shorter timers that start only once part of a reply is
        // buffered.
        timer.schedule(
                new TimerTask() {
                    public void run() {
                        LogUtils.log("receivePackageInfo", "---------------5s循环结束(1)");
                        PrinterError.setErrorCode(20513); // 没有收到数据,接收超时
                        receiving = false;
                    }
                },
                7000);
        while (receiving) {
            int len;
            // A read returning -1, -2 or -3 ends the call at once with code 1285 and both timers
            // cancelled. A return of 0, or any other negative value, just loops back and reads
            // again until a timer clears receiving.
            if ((len = connection.read(cbuffer, true)) <= 0) {
                if (len == -1 || len == -2 || len == -3) {
                    PrinterError.setErrorCode(1285);
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (timer1 != null) {
                        timer1.cancel();
                    }
                    break;
                }
            } else {
                LogUtils.log("receivePackageInfo", "收到数据:" + len + "字节");

                // A cancelled java.util.Timer cannot take new tasks, so the reference is nulled
                // here and every later schedule first creates a fresh Timer when the field is
                // null.
                if(timer != null){
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }

                // When a partly received frame is being continued, the partial-frame deadline
                // armed earlier is dropped because new bytes did arrive.
                if (!isFirstReceive){
                    if(timer1 != null){
                        timer1.cancel();
                        timer1.purge();
                        timer1 = null;
                    }
                }

                errorLen = 0;

                // Header search on a fresh frame. Bytes before a 0x1A are zeroed and skipped. A
                // 0x1A followed by anything but 0x18 is zeroed together with the byte after it. A
                // 0x1A 0x18 pair stops the scan, with errorLen set to its offset; for example, the
                // chunk 05 1A 18 ... gives errorLen 1.
                if (isFirstReceive) {
                    int pos = 0;
                    while (pos < len) {
                        // 清除包头之前的数据
                        if (cbuffer[pos] != 0x1A) {
                            cbuffer[pos] = 0;
                            pos++;
                            continue;
                        }
                        // A 0x1A in the last position cannot be checked against the byte after it,
                        // so the scan stops with pos equal to len - 1, which is handled just
                        // below.
                        if (pos + 1 >= len) {
                            break;
                        }

                        if (cbuffer[pos + 1] == 0x18) {
                            errorLen = pos;
                            break;
                        }
                        cbuffer[pos] = 0;
                        cbuffer[pos + 1] = 0;
                        pos += 2;
                    }

                    // The chunk ends with a lone 0x1A: keep it in rbuffer, set a 1 s limit and
                    // read again, appending the next chunk.
                    if (pos + 1 == len) {
                        // A Timer cancelled earlier cannot be reused, hence the null check. Only
                        // the lone 0x1A is kept, so the matching 0x18 has to come in the next read
                        // or the task records 1284.
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(
                                new TimerTask() {
                                    public void run() {
                                        LogUtils.log("receivePackageInfo", "---------------1s循环结束(0)");
                                        PrinterError.setErrorCode(1284); // 数据不完整，接收超时
                                        receiving = false;
                                    }
                                },
                                1000);
                        // Places the single 0x1A at index seq of rbuffer; seq is 0 whenever a
                        // chunk starts a fresh frame. Clearing isFirstReceive makes the next chunk
                        // skip the header search and land right behind it.
                        rbuffer = ByteUtils.copyRange(cbuffer, pos, rbuffer, seq, 1);
                        seq += 1;
                        isFirstReceive = false;
                        continue;
                    }

                    // No header pair anywhere in the chunk: every byte was zeroed and nothing is
                    // buffered. The chunk is dropped, the outer timer is re-armed for 5000 ms with
                    // code 20514, and reading continues.
                    if (pos == len) {
                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(
                                new TimerTask() {
                                    public void run() {
                                        LogUtils.log("receivePackageInfo", "---------------5s循环结束(2)");
                                        PrinterError.setErrorCode(20514); // 没有收到包头
                                        receiving = false;
                                    }
                                },
                                5000);
                        continue;
                    }
                    // 将包头移到缓冲区开头
                    if (errorLen > 0) {
                        // Shifts the frame to index 0 and zeroes the freed tail. For a 10-byte
                        // chunk with errorLen 1, bytes 1..9 move to 0..8, byte 9 is cleared and
                        // len becomes 9.
                        cbuffer = ByteUtils.copyRange(cbuffer, errorLen, cbuffer, 0, len - errorLen);
                        // 清空剩余
                        for (int i = 0; i < errorLen; i++) {
                            cbuffer[len - 1 - i] = 0;
                        }
                        len = len - errorLen;
                    }
                }
                // Appends the chunk (after any shift) behind the bytes already held, so seq then
                // counts all buffered bytes.
                rbuffer = ByteUtils.copyRange(cbuffer, 0, rbuffer, seq, len);
                seq += len;

                // Parses as many frames as the buffer holds. Each branch either consumes bytes and
                // continues, or arms a timer and breaks out to read again.
                while (true) {
                    // At least six bytes are needed before the length field at bytes 3–4 is used,
                    // so shorter buffers wait for more input.
                    if (seq > 5) {
                        // 正常帧头26 24
                        if (rbuffer[0] == 0x1A) {
                            // The length is little-endian in bytes 3–4: 0x10 0x01 gives 16 + 256 =
                            // 272, so the whole frame is 277 bytes. Byte 2 must equal packetSeq or
                            // 0xFF (seen as -1 in a signed byte, and the sequence resetSeq sends);
                            // any other frame is discarded below.
                            if (rbuffer[1] == 0x18) {
                                // 数据包总长度
                                int dataLen = (rbuffer[3] & 0xFF) + (rbuffer[4] & 0xFF) * 256;
                                // 包序号不对，则直接跳过，不处理
                                if ((rbuffer[2] & 0xFF) == packetSeq || rbuffer[2] == -1) {
                                    // If seq - 5 is below the length, the frame is still arriving,
                                    // so a 1000 ms partial-frame timer with code 1284 is armed and
                                    // the loop waits. If it is above, more than one frame is
                                    // buffered; for example, length 4 with seq 12 gives a 9-byte
                                    // frame and 3 leftover bytes.
                                    if (dataLen != seq - 5) {
                                        if (dataLen > seq - 5) {
                                            if (timer1 == null) {
                                                timer1 = new Timer();
                                            }
                                            timer1.schedule(
                                                    new TimerTask() {
                                                        public void run() {
                                                            LogUtils.log("receivePackageInfo", "---------------1s循环结束(1)");
                                                            PrinterError.setErrorCode(1284); // 数据不完整，接收超时
                                                            receiving = false;
                                                        }
                                                    },
                                                    1000);
                                            isFirstReceive = false;
                                            break;
                                        }
                                        // 根据报文长度截取，获取数据包并且解析
                                        packet = PacketCodec.decodeFrame(ByteUtils.subArray(rbuffer, 0, dataLen + 4), packetSeq);
                                        // A frame that decodeFrame rejects ends the whole receive,
                                        // keeping the packets already collected.
                                        if (packet == null) {
                                            receiving = false;
                                            break;
                                        }

                                        // While inSend is set, mode-32 frames are skipped and not
                                        // counted, so during data sending only other replies can
                                        // satisfy the limit. A duplicate found by containsPacket
                                        // is not stored twice but still counts toward n.
                                        if (!inSend || packet.mode != 32) {
                                            // 加入数据包池
                                            if (!PacketCodec.containsPacket(packages, packet)) {
                                                packages.add(packet);
                                            }

                                            n++;
                                            // With waitSingle false, the first counted packet
                                            // stops receiving. With true, receiving stops after
                                            // limit packets have been counted.
                                            if (!waitSingle || n >= limit) {
                                                // 已收到足够的包，停止接收
                                                receiving = false;
                                                break;
                                            }
                                        }

                                        // 截取剩余数据
                                        rbuffer = ByteUtils.subArray(rbuffer, dataLen + 5, seq - 1);
                                        // When no bytes follow the frame, the buffer is replaced
                                        // and seq set to 0. The continue then reaches the
                                        // short-buffer branch, which arms the partial-frame timer
                                        // before the next read.
                                        if (rbuffer == null) {
                                            rbuffer = new byte[1024];
                                            seq = 0;
                                            continue;
                                        }
                                        // 接收字节长度
                                        seq = seq - (dataLen + 5);
                                        // 继续找下一个数据包
                                        continue;
                                    }

                                    // Here the buffer holds exactly one frame (seq - 5 equals the
                                    // length), so nothing normally remains after it is consumed.
                                    packet = PacketCodec.decodeFrame(ByteUtils.subArray(rbuffer, 0, dataLen + 4), packetSeq);
                                    if (packet != null) {
                                        if (!inSend || packet.mode != 32) {
                                            // 加入数据包池
                                            if (!PacketCodec.containsPacket(packages, packet)) {
                                                packages.add(packet);
                                            }

                                            n++;
                                            if (!waitSingle || n >= limit) {
                                                // 已收到足够的包，停止接收
                                                receiving = false;
                                                isFirstReceive = true;
                                                break;
                                            }
                                        }
                                        // 截取剩余数据
                                        rbuffer = ByteUtils.subArray(rbuffer, dataLen + 5, seq - 1);
                                        // If receiving goes on, the emptied buffer leads to a 4000
                                        // ms wait with code 20515 for another reply, with the
                                        // header search turned on again for the next chunk.
                                        if (rbuffer == null) {
                                            rbuffer = new byte[1024];
                                            if (timer == null) {
                                                timer = new Timer();
                                            }
                                            timer.schedule(
                                                    new TimerTask() {
                                                        public void run() {
                                                            LogUtils.log("receivePackageInfo", "---------------2s循环结束(3)");
                                                            PrinterError.setErrorCode(20515);
                                                            receiving = false;
                                                        }
                                                    },
                                                    4000);
                                            isFirstReceive = true;
                                            seq = 0;
                                            break;
                                        }
                                        // 接收字节长度
                                        seq = seq - (dataLen + 5);
                                        // 继续找下一个数据包
                                        isFirstReceive = true;
                                    } else {
                                        // A buffer holding exactly one frame that fails to decode
                                        // ends the receive.
                                        receiving = false;
                                        isFirstReceive = true;
                                        break;
                                    }
                                } else {
                                    // 包序号不正确，去掉该包数据，重新获取
                                    if (seq >= dataLen + 5) {
                                        // 将该包数据清空
                                        for (int i = 0; i < dataLen + 5; i++) {
                                            // A frame with the wrong sequence is zeroed only if it
                                            // is fully buffered, and then its dataLen + 5 bytes
                                            // are dropped. seq is clamped to 0 when the frame was
                                            // still incomplete.
                                            rbuffer[i] = 0;
                                        }
                                    }

                                    rbuffer = ByteUtils.subArray(rbuffer, dataLen + 5, seq - 1);
                                    if (rbuffer == null) {
                                        rbuffer = new byte[1024];
                                    }
                                    // 接收字节长度
                                    seq = seq - (dataLen + 5);
                                    if (seq < 0) {
                                        seq = 0;
                                    }

                                    // More than five leftover bytes are parsed again at once. With
                                    // none left, the outer timer is re-armed for 4000 ms with code
                                    // 1283 and the header search is turned back on. One to five
                                    // bytes arm the partial-frame timer with the same code, and
                                    // the next chunk is appended to them. For example, seq 20 with
                                    // length 6 drops 11 bytes and leaves 9 to parse.
                                    if (seq > 5) {
                                        continue;
                                    } else if (seq == 0) {
                                        if (timer == null) {
                                            timer = new Timer();
                                        }
                                        timer.schedule(
                                                new TimerTask() {
                                                    public void run() {
                                                        LogUtils.log("receivePackageInfo", "---------------2s循环结束(1)");
                                                        PrinterError.setErrorCode(1283);
                                                        receiving = false;
                                                    }
                                                },
                                                4000);

                                        isFirstReceive = true;
                                        break;
                                    } else {
                                        if (timer1 == null) {
                                            timer1 = new Timer();
                                        }
                                        timer1.schedule(
                                                new TimerTask() {
                                                    public void run() {
                                                        LogUtils.log("receivePackageInfo", "---------------2s循环结束(1)");
                                                        PrinterError.setErrorCode(1283);
                                                        receiving = false;
                                                    }
                                                },
                                                4000);

                                        isFirstReceive = false;
                                        break;
                                    }
                                }
                            } else {
                                // 0x1A not followed by 0x18: drop the 0x1A and look again.
                                LogUtils.log("TjmCmdBase-receive", "----------包头第二个字节出错");
                                // Drops only the 0x1A, so the following byte is tested as a
                                // possible header start on the next pass.
                                rbuffer = ByteUtils.subArray(rbuffer, 1, seq - 1);
                                seq--;
                                continue;
                            }
                        } else {
                            // The same one-byte skip for a leading byte that is not 0x1A. The loop
                            // repeats until a 0x1A leads or the buffer is too short.
                            LogUtils.log("TjmCmdBase-receive", "----------包头第一个字节出错");
                            rbuffer = ByteUtils.subArray(rbuffer, 1, seq - 1);
                            seq--;
                        }
                    } else {
                        // Five or fewer bytes cannot hold a header, so a 1000 ms timer with code
                        // 20545 is armed and the next chunk is appended to them without a header
                        // search.
                        if (timer1 == null) {
                            timer1 = new Timer();
                        }
                        timer1.schedule(
                                new TimerTask() {
                                    public void run() {
                                        LogUtils.log("receivePackageInfo", "---------------1s循环结束(2)");
                                        PrinterError.setErrorCode(20545);
                                        receiving = false;
                                    }
                                },
                                1000);
                        isFirstReceive = false;
                        break;
                    }
                }
            }
        }
        // Packets are in arrival order; callers use the first one or scan them all.
        return packages;
    }

    /**
     * 重置包序号
     * @return boolean
     */
    private boolean resetSeq() {
        // Sends a 9-byte reset frame with no payload and waits for one reply. On a mode-25 reply
        // with printStyle 17, packetSeq becomes 0, so the start command that preSendData sends
        // next is framed with sequence 0 and the first data chunk with 1.
        boolean success = false;
        // 包序号
        int seq = -1;
        // 重置序号发送数据
        byte[] averify = new byte[9];
        // 发送长度
        int count = 0;
        /** 正常数据包 */
        Packet packet;

        averify[0] = 0x1A;
        averify[1] = 0x17; // 指令
        // (byte) -1 is 0xFF, a value outside advanceSeq's 1..0xFD range, and receivePackages
        // accepts replies carrying it whatever packetSeq holds.
        averify[2] = (byte) seq;
        // Length 4 counts only the CRC that follows the five header bytes, which is why the frame
        // is 9 bytes long.
        averify[3] = 0x04;
        averify[4] = 0x00;

        CRC32 crc32 = new CRC32();
        try {
            crc32.update(averify, 0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The CRC32 of bytes 0–4 is stored low byte first: a value of 0x12345678 becomes 78 56 34
        // 12 in bytes 5–8.
        long ccitt = crc32.getValue();
        averify[5] = (byte) (ccitt & 0xFF);
        averify[6] = (byte) ((ccitt >> 8) & 0xFF);
        averify[7] = (byte) ((ccitt >> 16) & 0xFF);
        averify[8] = (byte) ((ccitt >> 24) & 0xFF);
        count = connection.write(averify);
        LogUtils.log("TJmCmdBase-openTrans", "发送重置包序号指令长度：" + count);
        // A short write skips the wait for a reply and ends with code 1031.
        if (count == 9) {
            List packages = receivePackages(false, 1);
            if (packages != null && !packages.isEmpty()) {
                Iterator it = packages.iterator();
                while (it.hasNext()) {
                    packet = (Packet) it.next();
                    if (packet.mode == 25) {
                        // A hardware flag in the reply returns at once, keeping the code from
                        // hasError instead of 1031.
                        if (hasError(packet)) {
                            return false;
                        }
                        if (packet.printStyle == 17) {
                            LogUtils.log("TJmCmdBase-reset", "接收到应答重置序号成功");
                            packetSeq = 0;
                            success = true;
                        }
                    } else {
                        LogUtils.log("resetPackage", "包类型不对");
                    }
                }
            } else {
                PrinterError.setMessage("打印机无响应");
            }
        } else {
            PrinterError.setMessage("发送错误");
        }
        // 1031 replaces any timeout code that receivePackages recorded when no reply came.
        if (!success) {
            PrinterError.setErrorCode(1031);
        }
        LogUtils.log("TJmCmdBase-openTrans", "重置操作完成结果：" + success);
        return success;
    }

    /**
     * 发送数据包错误处理
     * @param packets 数据包
     * @param start 发送起始位置
     */
    private synchronized void setPending(List packets, int start) {
        // Records the chunk list and the index of the first chunk the printer has not accepted;
        // after an aborted send, this is the chunk after the faulted one.
        pendingPackets = packets;
        sendIndex = start;
    }

    /** 发送中断的位置 */
    private int sendIndex = 0;

    /**
     * 发送数据
     * @param packets 数据包
     * @param i 发送起始位置
     * @return int 成功发送的字节数
     */
    private synchronized int sendPackets(List packets, int i) {
        // 每包发送的数据
        byte[] data;
        // 发送的数据
        byte[] send;
        // 发送长度
        int count = 0;
        // 接收的数据
        Packet packet;
        // 成功发送的字节数
        int n = 0;

        // Each chunk is framed with the current packetSeq and written, and one reply from
        // receivePackages must come back before the next chunk goes out. The return value adds up
        // the payload bytes of accepted chunks only, so comparing it with the input length tells
        // whether everything got through.
        retryCount = 0;
        List receivePackages;
        if (packetSeq < 0) {
            packetSeq = 0x01;
        }

        // Without a transport nothing is sent and -1 is returned, which no payload total can
        // equal.
        if (connection == null) {
            return -1;
        }

        while (i < packets.size()) {
            aborted = false;
            // 组装每个数据包
            send = PacketCodec.encodeFrame((byte[])packets.get(i), packetSeq);

            // 发送数据
            count = connection.write(send);

            // A chunk of k bytes must go out as k + 9 bytes (five header and four CRC bytes). For
            // example, the 8-byte start command must report 17 written; otherwise the send stops
            // with code 16449.
            int expectedLen = ((byte[]) packets.get(i)).length + 9;
            data = PacketCodec.encodeFrame((byte[])packets.get(i), packetSeq);

            // 发送数据失败
            if (count != expectedLen) {
                setPending(packets, i);
                LogUtils.log("TjmCmdBase-sendData", "-------------- 发送不出去,包序号：" + packetSeq + "包位置：" +
                        i);
                PrinterError.setMessage("发送错误");
                PrinterError.setErrorCode(16449);

                break;
            }

            LogUtils.log("TjmCmdBase-sendData", "---------- 发送数据包成功:" + count);
            // During sendData, inSend stays true through this wait, so stray mode-32 frames do not
            // count as the acknowledgement.
            receivePackages = receivePackages(false, 1);

            if (receivePackages == null || receivePackages.isEmpty()) {
                setPending(packets, i);
                LogUtils.log("TjmCmdBase-sendData", "-------------- 没有接收到应答,包序号：" + packetSeq + "包位置：" +
                        i);
                // 1281 is written only when the current code is 65535, so a timeout or
                // read-failure code left by receivePackages is kept.
                if (PrinterError.getErrorCode() == 65535) {
                    PrinterError.setErrorCode(1281);
                }
                PrinterError.setMessage("打印机无响应");
                break;
            } else {
                // Only the first reply is checked, even if receivePackages returned more.
                packet = (Packet) receivePackages.get(0);
                // 判断返回的状态
                if (shouldRetry(packet)) {
                    // The printer accepted this frame but reports a hardware fault. The send stops
                    // with the next chunk recorded as pending and the sequence already advanced,
                    // which waitForPrintDone later offsets by 1.
                    if (hasError(packet)) {
                        aborted = true;
                        setPending(packets, i + 1);
                        advanceSeq();
                        break;
                    }

                    retryCount = 0;
                    // Adds the payload size: a 100-byte chunk writes 109 bytes and adds 100, so
                    // two such chunks return 200.
                    count = count - 9;
                    n = n + count;
                    advanceSeq();
                    LogUtils.log("TjmCmdBase-sendData", "-------------- 成功发送,包序号：" + packetSeq + "包位置：" + i);

                    // delayMs is set only by sendData, so sendStart and sendEnd pause for whatever
                    // value the last sendData left.
                    if (delayMs != 0) {
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A rejected frame is resent with the same sequence, since packetSeq is not
                    // advanced, up to 10 times. For printStyle 20, a hardware fault ends the send
                    // at once; otherwise there is a 500 ms pause before the resend.
                    if (retryCount < 10) {
                        if (packet.printStyle == 20) {
                            if (hasError(packet)) {
                                aborted = true;
                                setPending(packets, i);
                                break;
                            }
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // retryCount is cleared after every accepted frame, so the 10-resend
                        // allowance applies to each chunk, not to the whole job.
                        retryCount++;
                        // 重新发送传输错误，又重新获取数据发送，所以该包需要重复发，使i不递增
                        i--;
                        LogUtils.log("TjmCmdBase-sendData", "-------------- 再次发送传输错误的数据包：" +
                                retryCount + "次");
                    } else {
                        // Once the resends run out, the chunk stays pending at index i and the
                        // loop ends, counting only the bytes accepted so far.
                        LogUtils.log("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq + "包位置：" + i);
                        setPending(packets, i);
                        break;
                    }
                }
                // For a resend, the i-- above cancels this increment, so the same chunk is framed
                // again.
                i++;
            }
        }
        if (retryCount != 0) {
            retryCount = 0;
        }
        // Clearing inSend on every exit means receivePackages counts mode-32 frames again after a
        // send, as queryStatus needs.
        inSend = false;
        return n;
    }

    /**
     * 发送结束指令
     * @return boolean
     */
    private synchronized boolean sendEnd() {
        List packets = new ArrayList();

        packets.add(endCmd());
        // True only when the single 8-byte chunk was acknowledged; a failure returns 0 or -1.
        return sendPackets(packets, 0) == endCmd().length;
    }

    /**
     * 发送开始指令
     * @return boolean
     */
    private synchronized boolean sendStart() {
        List packets = new ArrayList();

        packets.add(startCmd());
        // The same check for the start command. preSendData runs it right after resetSeq, so it
        // goes out with sequence 0.
        return sendPackets(packets, 0) == startCmd().length;
    }

    /**
     * 切换双向
     * @return boolean
     */
    public boolean switchBidirectional(){
        // Borrows a random sequence for one 10-byte frame with a single payload byte, restores the
        // saved sequence at the end, and stores the outcome in antiLossEnabled, which the gated
        // methods check.
        boolean flag = false;
        int count = -1;
        Random random = new Random();
        savedSeq = packetSeq;
        // nextInt(254) yields 0..253, so the borrowed value fits the unsigned byte that
        // receivePackages compares against.
        packetSeq = random.nextInt(254);

        // {包头, 指令,包序号, 长度, 选择默认, 开启双向,CRC校验4个}
        byte[] packet = new byte[10];
        packet[0] = 0x1A;
        packet[1] = 0x15;
        packet[2] = (byte) packetSeq;
        packet[3] = 0x05;
        packet[4] = 0x00;
        packet[5] = 0x01;

        CRC32 crc32 = new CRC32();
        try {
            crc32.update(packet, 0, 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long ccitt = crc32.getValue();
        packet[6] = (byte) (ccitt & 0xFF);
        packet[7] = (byte) ((ccitt >> 8) & 0xFF);
        packet[8] = (byte) ((ccitt >> 16) & 0xFF);
        packet[9] = (byte) ((ccitt >> 24) & 0xFF);

        // Calls connection.write directly, so connection must be non-null. switchTransMode only
        // gets here after ensureConnected succeeded.
        count = connection.write(packet);

        if (count == 10) {
            List receivePackages = receivePackages(false,1);

            if (receivePackages == null || receivePackages.isEmpty()) {
                PrinterError.setMessage("打印机无响应");
                // With no reply the connection is closed, so a later attempt has to connect again.
                connection.close();
            } else {
                Iterator it1 = receivePackages.iterator();
                while(it1.hasNext()) {
                    Packet pack = (Packet) it1.next();
                    // printStyle 17 counts as success. 22 restores the saved sequence and starts
                    // over with a new random one, and the nested call's result replaces flag.
                    // Other replies do not change flag.
                    if(pack.mode == 25 && (pack.printStyle == 17 || pack.printStyle == 22)) {
                        if(pack.printStyle ==22) {
                            packetSeq = savedSeq;
                            flag = switchBidirectional();
                        }else {
                            LogUtils.log("TJmCmdBase-openTrans", "切换双向成功");
                            flag = true;
                        }
                    }
                }
            }
        }else{
            PrinterError.setMessage("发送错误");
            connection.close();
        }

        // Restores the sequence on every path. A nested call re-reads savedSeq from the value
        // already restored, so the running sequence survives the retry.
        packetSeq = savedSeq;
        // Also clears anti-loss when the switch fails, turning off the gated features even if an
        // earlier call had enabled them.
        antiLossEnabled = flag;
        return flag;
    }

    /**
     * 清除打印机缓存
     * @return boolean 是否清除成功
     */
    public boolean clearCache(){
        // Sends a clear request with a 10-byte command payload (length 14, 19-byte frame); a
        // mode-32 reply counts as success.
        if(!antiLossEnabled){
            PrinterError.setMessage("未开启防丢单功能，无法使用");
            PrinterError.setErrorCode(65534);
            return false;
        }
        boolean z = false;
        clearOk = false;
        Random random = new Random();
        // As in the other side commands, the running sequence is parked in savedSeq and replaced
        // by a random one for this frame only.
        savedSeq = packetSeq;
        packetSeq = random.nextInt(254);

        byte[] aCmdBips = new byte[]{0x10, 0x14, 0x08, 0x01, 0x03, 0x14, 0x01, 0x06, 0x02, 0x08};
        // {包头, 指令,包序号, 长度, 保留, 指令信息(10), CRC校验4个}
        byte[] packet = new byte[19];
        packet[0] = 0x1A;
        packet[1] = 0x14;
        packet[2] = (byte) packetSeq;
        packet[3] = 14;
        packet[4] = 0x00;

        // 循环拷贝指令内容
        for (int i = 0; i < 10; i++) {
            packet[i + 5] = aCmdBips[i];
        }

        CRC32 crc32 = new CRC32();
        try {
            crc32.update(packet, 0, 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long ccitt = crc32.getValue();
        packet[15] = (byte) (ccitt & 0xFF);
        packet[16] = (byte) ((ccitt >> 8) & 0xFF);
        packet[17] = (byte) ((ccitt >> 16) & 0xFF);
        packet[18] = (byte) ((ccitt >> 24) & 0xFF);

        // 发送数据包
        int count2 = connection.write(packet);

        if (count2 == 19) {
            List receivePackages = receivePackages(false, 1);
            if (receivePackages == null || receivePackages.isEmpty()) {
                PrinterError.setMessage("打印机无响应");
            } else {
                Iterator it1 = receivePackages.iterator();
                readLoop:
                while (it1.hasNext()) {
                    Packet pack = (Packet) it1.next();
                    // Any mode-32 reply counts as success, and the rest of the list is still
                    // scanned.
                    if (pack.mode == 32) {//MODE_DATA
                        LogUtils.log("缓存", "清除缓存成功");
                        clearOk = true;
                        z = true;
                    } else if (pack.mode == 25) {
                        switch (pack.printStyle) {
                            // On 22, the running sequence is restored first so that the recursive
                            // call parks the correct value again.
                            case 22:
                                packetSeq = savedSeq;
                                return clearCache();
                            case 18:
                                // Retries for 18–21 share retryCount, which this method only
                                // increments and which sendPackets and queryStatus reset. After
                                // three, the error message is kept and the scan stops.
                                if (retryCount < 3) {
                                    retryCount++;
                                    LogUtils.log("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                    return clearCache();
                                }
                                LogUtils.log("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterError.setMessage("数据包错误");
                                break readLoop;
                            case 19:
                                if (retryCount < 3) {
                                    retryCount++;
                                    LogUtils.log("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                    return clearCache();
                                }
                                LogUtils.log("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterError.setMessage("数据校验错误");
                                break readLoop;
                            case 20:
                                if (retryCount < 3) {
                                    retryCount++;
                                    LogUtils.log("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                    return clearCache();
                                }
                                LogUtils.log("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterError.setMessage("接收缓冲区满");
                                break readLoop;
                            case 21:
                                if (retryCount < 3) {
                                    retryCount++;
                                    LogUtils.log("TjmCmdBase-sendData", "----------再次发送传输错误的数据包：" + retryCount + "次");
                                    return clearCache();
                                }
                                LogUtils.log("TjmCmdBase-sendData", "-------------- 3次失败,包序号：" + packetSeq);
                                PrinterError.setMessage("数据接收超时");
                                break readLoop;
                            case 17:
                                // A plain acknowledgement is not success by itself. Only a fault
                                // in its flags ends the call early, with the sequence restored and
                                // hasError's code kept.
                                if (hasError(pack)) {
                                    packetSeq = savedSeq;
                                    return false;
                                }
                                break;
                        }
                    }
                }
            }
        } else {
            PrinterError.setMessage("发送错误");
        }
        // Code 1794 marks any failure not returned earlier, replacing codes from receivePackages.
        if (!z) {
            PrinterError.setErrorCode(1794);
        }
        packetSeq = savedSeq;
        return z;
    }

    /**
     * 关闭连接
     * @return boolean
     */
    public boolean close(){
        // Hands the call to the transport; returns false when none was created.
        return connection != null ? connection.close() : false;
    }

    /**
     * 等待打印完成
     * @return boolean
     */
    public synchronized boolean waitForPrintDone(){
        // Requires anti-loss. Sends the end command, then polls queryStatus once per second until
        // the decoded status is no longer busy.
        if (!antiLossEnabled) {
            PrinterError.setMessage("未开启防丢单功能，无法使用");
            PrinterError.setErrorCode(65534);
            return false;
        } else {
            printing = false;
            sendOk = false;
            statusChecked = false;

            // Connects only when isConnected reports false.
            if (!isConnected() && !ensureConnected()) {
                PrinterError.setMessage("打印机连接失败");
                return false;
            } else {
                sendOk = sendEnd();
                if (!sendOk) {
                    // aborted means sendPackets advanced the sequence past a frame whose reply
                    // carried a fault, so savedSeq is set one lower.
                    if (aborted) {
                        savedSeq = packetSeq - 1;
                    } else {
                        savedSeq = packetSeq;
                    }
                    return false;
                } else {
                    int waitCount = 0;
                    //打印机返回状态
                    byte[] state = null;

                    // waitCount runs from 1 to 61, so the loop sleeps for about 61 seconds at most
                    // before falling through.
                    while (waitCount <= 60) {
                        ++waitCount;

                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // queryStatus borrows and restores the sequence itself, so polling leaves
                        // packetSeq alone. A null result means it failed, and its own code stands.
                        state = queryStatus();
                        if (state == null) {
                            statusChecked = false;
                            printing = false;
                            return false;
                        }

                        // Only the first status byte is decoded.
                        PrinterStatus status = PacketCodec.decodeStatus(state[0]);

                        // While the printer is busy, paper out, cover open, cutter fault and
                        // overheating end the wait, in that order of priority. A busy printer
                        // without any of these keeps being polled.
                        if (status.busy) {
                            if (status.paperOut) {
                                PrinterError.setMessage("纸尽");
                                PrinterError.setErrorCode(24580);
                                return false;
                            }else if (status.coverOpen) {
                                PrinterError.setMessage("上盖打开");
                                PrinterError.setErrorCode(24579);
                                return false;
                            } else if (status.cutterError) {
                                PrinterError.setMessage("切刀故障");
                                PrinterError.setErrorCode(24581);
                                return false;
                            } else if (status.overheated) {
                                PrinterError.setMessage("打印机过热");
                                PrinterError.setErrorCode(24582);
                                return false;
                            }
                        } else {
                            // Not busy means the job ended. printError in the same byte turns this
                            // into a failure with code 2049.
                            statusChecked = true;
                            printing = true;

                            if (status.printError) {
                                PrinterError.setMessage("打印途中出现错误");
                                PrinterError.setErrorCode(2049);
                                return false;
                            }
                            return true;
                        }
                    }

                    // A printer still busy after every poll is reported as success, so true does
                    // not prove the job finished.
                    LogUtils.log("finishSendData", "正在打印");
                    return true;
                }
            }
        }
    }
    /**
     * 读取打印机状态
     * @return byte[] 状态数据，失败返回null
     */
    public byte[] queryStatus(){
        // Sends a 12-byte status request with a 3-byte command payload and returns the payload of
        // a mode-32 reply, or null with code 1796.
        if(!antiLossEnabled){
            PrinterError.setMessage("未开启防丢单功能，无法使用");
            PrinterError.setErrorCode(65534);
            return null;
        }
        byte[] result = null;
        Random random = new Random();
        savedSeq = packetSeq;
        packetSeq = random.nextInt(254);
        byte aCmdBips[] = new byte[]{16, 4, 16};

        byte[] packet = new byte[12];
        packet[0] = 0x1A;
        packet[1] = 0x13;
        packet[2] = (byte) packetSeq;
        packet[3] = 7;
        packet[4] = 0x00;

        for (int i = 0; i < 3; i++) {
            packet[i + 5] = aCmdBips[i];
        }

        CRC32 crc32 = new CRC32();
        try {
            crc32.update(packet, 0, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long ccitt = crc32.getValue();
        packet[8] = (byte) (ccitt & 0xFF);
        packet[9] = (byte) ((ccitt >> 8) & 0xFF);
        packet[10] = (byte) ((ccitt >> 16) & 0xFF);
        packet[11] = (byte) ((ccitt >> 24) & 0xFF);

        // 发送数据包
        int count2 = connection.write(packet);
        if (count2 == 12) {
            int attempt = 0;
            // The loop body runs once; on an empty reply list the continue simply ends it.
            while (++attempt <= 1) {
                List receivePackages = receivePackages(false, 1);
                if (receivePackages == null || receivePackages.isEmpty()) {
                    PrinterError.setMessage("打印机无响应");
                    continue;
                }
                Iterator it1 = receivePackages.iterator();

                readLoop:
                while (it1.hasNext()) {
                    Packet pack = (Packet)it1.next();
                    if (pack.mode == 32) {
                        // A later mode-32 packet in the same list replaces an earlier one's
                        // payload, and retryCount is cleared for the next request.
                        result = pack.payload;
                        retryCount = 0;
                    } else if (pack.mode == 25) {
                        switch(pack.printStyle) {
                            // On 22, or on 18–21 while retryCount is below 3, the recursive call's
                            // result is returned; that call restores the sequence itself.
                            case 22:
                                packetSeq = savedSeq;
                                return queryStatus();
                            case 18:
                                if (retryCount < 3) {
                                    ++retryCount;
                                    return queryStatus();
                                }

                                PrinterError.setMessage("数据包错误");
                                break readLoop;
                            case 19:
                                if (retryCount < 3) {
                                    ++retryCount;
                                    return queryStatus();
                                }

                                PrinterError.setMessage("数据校验错误");
                                break readLoop;
                            case 20:
                                if (retryCount < 3) {
                                    ++retryCount;
                                    return queryStatus();
                                }

                                PrinterError.setMessage("接收缓冲区满");
                                break readLoop;
                            case 21:
                                if (retryCount < 3) {
                                    ++retryCount;
                                    return queryStatus();
                                }

                                PrinterError.setMessage("数据接收超时");
                                break readLoop;
                        }
                    }
                }
            }
        } else {
            PrinterError.setMessage("发送错误");
        }
        if (result == null) {
            PrinterError.setErrorCode(1796);
        }
        // The borrowed sequence is put back on every exit that does not recurse.
        packetSeq = savedSeq;
        return result;
    }

    /**
     * 读取打印机验证后的打印机状态
     * @return int 打印机状态，失败返回-1
     */
    public int verifyPrinter() {
        // Sends a raw 13-byte command without framing, waits 800 ms and reads one reply. The reply
        // is accepted only if bytes 2–5, read little-endian, equal the CRC32 of the four bytes
        // embedded at offsets 6–9.
        LogUtils.log(logTag, "verify printer");

        byte[] buf = new byte[128];
        Random r = new Random();
        byte[] v = new byte[4];
        for (int i = 0; i <= 3; i++) {
            v[i] = (byte) (Math.abs(r.nextInt(255)) * System.currentTimeMillis() % 256);
        }
        // v is set to the same four bytes written into data at indexes 6..9, so ccitt is the
        // checksum the reply must echo.
        v[0] = 0x32;
        v[1] = 0x32;
        v[2] = 0x32;
        v[3] = 0x32;

        byte[] data = new byte[] {
                0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04, 0x32, 0x32, 0x32, 0x32, 0x1B, 0x1D, 0x1F
        };

        CRC32 crc32 = new CRC32();
        try {
            crc32.update(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long ccitt = crc32.getValue();

        LogUtils.log(logTag, "send cmd: [" + ByteUtils.toHexString(data, 13) + "]");
        int rs = writeData(data);
        try {
            // The fixed 800 ms pause comes before the first read, and readResponse adds its own
            // retries after that.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // writeData returns 0 without a connection, so a missing transport ends here with code
        // 1029.
        if (rs > 1) {
            int rl = readResponse(buf);
            LogUtils.log(logTag, "receive cmd: [" + ByteUtils.toHexString(buf, 128) + "]");
            if (rl >= 2) {
                // buf[0] is a signed byte widened to int, so a status byte of 0xFF returns -1, the
                // same value as a failure, and bytes from 0x80 up come back negative.
                int status = buf[0];
                byte ret = buf[1];
                // Checks that byte 1 is at least 4, that at least 6 bytes arrived and that bytes
                // 2–5 echo the CRC. A mismatch or short reply gives code 1282.
                if (ret >= 4) {
                    if (rl >= 6) {
                        long ack = ((buf[2] & 0xFFL)) + ((buf[3] & 0xFFL) << 8) + ((buf[4] & 0xFFL) << 16) + ((buf[5] & 0xFFL) << 24);
                        if (ack == ccitt) {
                            if (rl > 9) {
                                // Bytes from index 9 on become printerInfo, decoded with the
                                // platform default charset; for example, rl 14 copies 5 bytes. A
                                // reply of 9 bytes or fewer leaves the old value.
                                byte[] fact = new byte[rl - 9];
                                for (int i = 0; i < fact.length; i++) {
                                    fact[i] = buf[i + 9];
                                }
                                printerInfo = new String(fact);
                            }

                            return status;
                        } else {
                            LogUtils.log(logTag, "校验失败");
                            PrinterError.setErrorCode(1282);
                            return -1;
                        }
                    } else {
                        LogUtils.log(logTag, "接收失败");
                        PrinterError.setErrorCode(1282);
                        return -1;
                    }
                } else {
                    LogUtils.log(logTag, "接收失败");
                    PrinterError.setErrorCode(1282);
                    return -1;
                }

            } else {
                LogUtils.log(logTag, "接收失败");
                PrinterError.setErrorCode(1281);
                return -1;
            }
        }  else {
            LogUtils.log(logTag, "发送失败");
            PrinterError.setErrorCode(1029);
            return -1;
        }
    }

    /**
     * 读取打印机状态
     * @return int 打印机状态，失败返回-1
     */
    public int queryPrinterStatus() {
        // Framed status query: four random bytes go out as the payload, and the reply must echo
        // the CRC32 of exactly those four bytes in payload bytes 2–5.
        byte[] str = new byte[4];
        Random random = new Random();

        for (int i = 0; i <= 3; i++) {
            str[i] = (byte) (Math.abs(random.nextInt(255)) * System.currentTimeMillis() % 256);
        }

        savedSeq = packetSeq;
        packetSeq = random.nextInt(254);

        // {包头, 指令,包序号, 长度, 保留, 检测标识4个, CRC校验4个}
        byte[] packet = new byte[13];
        packet[0] = 0x1A;
        packet[1] = 0x16;
        packet[2] = (byte) packetSeq;
        packet[3] = 0x08;
        packet[4] = 0x00;
        packet[5] = str[0];
        packet[6] = str[1];
        packet[7] = str[2];
        packet[8] = str[3];

        // ccitt2 covers the header and the random bytes and is sent as the frame CRC. ccitt3
        // covers only the random bytes and is kept to check the echo.
        CRC32 crc321 = new CRC32();
        try {
            crc321.update(packet, 0, 9);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long ccitt2 = crc321.getValue();

        CRC32 crc322 = new CRC32();
        try {
            crc322.update(packet, 5, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long ccitt3 = crc322.getValue();

        packet[9] = (byte) (ccitt2 & 0xFF);
        packet[10] = (byte) ((ccitt2 >> 8) & 0xFF);
        packet[11] = (byte) ((ccitt2 >> 16) & 0xFF);
        packet[12] = (byte) ((ccitt2 >> 24) & 0xFF);

        if (connection == null){
            return -1;
        }

        // 13 bytes are five header bytes, four random bytes and four CRC bytes, matching the
        // length field of 8.
        int count2 = connection.write(packet);
        if (count2 == 13) {
            boolean flag = false;
            int attempt = 0;
            Packet pack = null;

            // 读取打印机状态
            while (++attempt <= 1) {
                // receivePackages returns an empty list rather than null, and the loop body runs
                // once.
                List packages2 = receivePackages(false, 1);
                Iterator it = packages2.iterator();

                while (it.hasNext()) {
                    Packet pack2 = (Packet) it.next();
                    // Only mode-32 replies are checked here, and printStyle 22 restarts with a
                    // fresh random sequence. flag follows the last mode-32 packet, while pack
                    // keeps the last one with style 17.
                    if (pack2.mode == 32) {//MODE_DATA
                        if (pack2.printStyle == 22) {
                            packetSeq = savedSeq;
                            return queryPrinterStatus();
                        }
                        if (pack2.printStyle == 17) {
                            flag = true;
                            pack = pack2;
                        } else {
                            flag = false;
                        }
                    }
                }

                if (flag) {
                    break;
                }
            }

            // After the restore, a successful query also advances the running sequence by one; for
            // example, 5 becomes 6.
            packetSeq = savedSeq;
            if (flag) {
                advanceSeq();
            }

            if (pack == null) {
                PrinterError.setErrorCode(1281);
            } else {
                if (pack.printStyle == 17) {
                    byte[] data = pack.payload;
                    if (data == null) {
                        PrinterError.setErrorCode(1029);
                        return -1;
                    }

                    int dataLen = data.length;
                    // Payload layout: byte 0 is the status, byte 1 is at least 4, bytes 2–5 are
                    // the CRC of the random bytes, low byte first, and text for printerInfo starts
                    // at index 9. Shorter or mismatched payloads give code 1282.
                    if (dataLen >= 6 && data[1] >= 4) {
                        long len = ((data[2] & 0xFFL)) + ((data[3] & 0xFFL) << 8) +
                                ((data[4] & 0xFFL) << 16) + ((data[5] & 0xFFL) << 24);
                        if (len != ccitt3) {
                            PrinterError.setErrorCode(1282);
                            return -1;
                        }

                        if (dataLen > 9) {
                            byte[] fdata = new byte[dataLen - 9];
                            for (int i = 0; i < fdata.length; i++) {
                                fdata[i] = data[i + 9];
                            }
                            printerInfo = new String(fdata);
                        }

                        // Returned as a signed byte widened to int, so 0xFF reads as -1, like a
                        // failure.
                        return data[0];
                    } else {
                        PrinterError.setErrorCode(1282);
                        return -1;
                    }
                } else {
                    PrinterError.setErrorCode(1029);
                    return -1;
                }
            }
            return -1;
        } else {
            PrinterError.setErrorCode(1029);
            return -1;
        }
    }

    /**
     * 析构函数
     */
    @Override
    protected void finalize() throws Throwable {
        // Only drops references; the transport is not closed here.
        connection = null;
        receiveBuffer = null;
        super.finalize();
    }

    /**
     * 连接状态
     * @return boolean
     */
    public boolean isConnected() {
        // It never opens the connection.
        return connection != null ? connection.isConnected() : false;
    }

    /**
     * 连接打印机指令集方式
     * @param withAntiLoss 是否启用防丢单功能
     * @return boolean 是否成功
     */
    public boolean switchTransMode(boolean withAntiLoss) {
        // A connection is attempted on every call. With withAntiLoss true and a live link, the
        // bidirectional switch follows, and its failure sets 1793. With false, anti-loss is turned
        // off and only the connect result is returned.
        boolean ok = ensureConnected();
        LogUtils.log("TJmCmdBase", "openTrans: " + ok);

        if (withAntiLoss) {
            if (ok) {
                ok = switchBidirectional();
                if (!ok) {
                    PrinterError.setErrorCode(1793);
                }
                LogUtils.log("TJmCmdBase", "切换结果：" + ok);
            }
        } else {
            this.antiLossEnabled = false;
        }
        return ok;
    }

    /**
     * 准备发送数据
     * @return boolean 准备成功
     */
    public synchronized boolean preSendData() {
        // Prepares a framed job; each stage runs only if the previous one passed: read status,
        // check cover, paper, cutter and busy in that order, then clearCache, resetSeq and
        // sendStart. The stage flags are cleared first, so a failure leaves the later ones false.
        if (!antiLossEnabled) {
            PrinterError.setMessage("未开启防丢单功能，无法使用");
            PrinterError.setErrorCode(65534);
            return false;
        }

        this.preparedOk = false;
        this.statusChecked = false;
        this.resetOk = false;
        this.clearOk = false;
        this.startOk = false;

        // queryStatus sets its own code when it returns null, so none is added here.
        byte[] status = this.queryStatus();
        if (status == null) {
            return false;
        } else {
            PrinterStatus printerStatus = PacketCodec.decodeStatus(status[0]);
            if (printerStatus.coverOpen) {
                PrinterError.setMessage("上盖打开");
                PrinterError.setErrorCode(24579);
                return false;
            } else if (printerStatus.paperOut) {
                PrinterError.setMessage("纸尽");
                PrinterError.setErrorCode(24580);
                return false;
            } else if (printerStatus.cutterError) {
                PrinterError.setMessage("切刀故障");
                PrinterError.setErrorCode(24581);
                return false;
            } else if (printerStatus.busy) {
                PrinterError.setMessage("有未完成的打印任务");
                PrinterError.setErrorCode(1797);
                return false;
            } else {
                this.statusChecked = true;
                // After clearCache the running sequence is back to its earlier value, and resetSeq
                // then sets it to 0 for the start command.
                this.clearOk = this.clearCache();
                if (!this.clearOk) {
                    LogUtils.log("preSendData", "清除不成功");
                    return false;
                } else {
                    this.resetOk = this.resetSeq();
                    if (!this.resetOk) {
                        LogUtils.log("preSendData", "重置不成功");
                        return false;
                    } else {
                        this.startOk = this.sendStart();

                        if (!this.startOk) {
                            LogUtils.log("preSendData", "发送开始指令不成功");
                        }

                        // preparedOk mirrors the start command's result, which can only be true
                        // when every earlier stage passed.
                        this.preparedOk = this.startOk;
                        return this.preparedOk;
                    }
                }
            }
        }
    }

    /**
     * 读取返回包
     * @param data 数据包
     * @return int 实际读取的长度，小于等于零表示读取失败
     */
    public int readResponse(byte[] data) {
        // At most four reads. Each read returning 0 or less is followed by a 500 ms sleep, and
        // once failCount reaches 4 the loop stops and returns that last count. An interrupt during
        // the sleep skips the increment, so that attempt is not counted.
        int count = 0;
        if (connection != null) {
            int failCount = 0;
            while (true) {
                LogUtils.log(logTag, "count:" + failCount);
                if (failCount > 3) {
                    break;
                }

                count = connection.read(data, true);
                if (count <= 0) {
                    try {
                        Thread.sleep(500);
                        failCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                break;
            }
        }
        return count;
    }

    /**
     * 直接发送
     * @param data 数据
     * @return int
     */
    public synchronized int writeData(byte[] data) {
        // A raw write with no framing and no reply. Returns 0 without a transport, otherwise
        // whatever the transport reports.
        int count = 0;
        if (connection != null) {
            LogUtils.log(logTag, "send data: begin");
            count = connection.write(data);
            LogUtils.log(logTag, "send data: " + count);
        }
        return count;
    }

    /**
     * 发送打印数据
     * @param data 数据包
     * @param limit 分包大小，0表示不分包
     * @param delayMs 每包发送后的间隔
     * @return int 成功发送的字节数
     */
    public synchronized int sendData(byte[] data, int limit, int delayMs){
        // Without anti-loss, limit and delayMs are ignored and data up to 10240 bytes is written
        // raw in one call. Larger input fails with code 3 before anything is sent.
        if (!antiLossEnabled) {
            if (data.length > 10240) {
                PrinterError.setMessage("数据太大，在10K以内");
                PrinterError.setErrorCode(3);
                return -1;
            }else{
                return writeData(data);
            }
        }else {
            this.delayMs = delayMs;
            List sets;
            // limit 0 sends everything as one chunk; otherwise ByteUtils.split builds the chunk
            // list, and each chunk becomes one framed packet with its own reply.
            if (limit == 0) {
                sets = new ArrayList();
                sets.add(data);
            } else {
                sets = ByteUtils.split(data, limit);
            }
            this.fullySent = false;
            // inSend must be set before sendPackets runs, so that receivePackages ignores mode-32
            // frames while waiting for acknowledgements; sendPackets clears it again.
            this.inSend = true;
            int count = this.sendPackets(sets, 0);
            // fullySent is set only when the acknowledged payload bytes add up to the whole input.
            // A partial count is still returned, showing how far the job got.
            if (count == data.length) {
                this.fullySent = true;
            }
            return count;
        }
    }

    /**
     * 将位图转换为打印数据
     * @param bitmap 需要转换的bitmap
     * @return byte[]
     */
    public abstract byte[] renderBitmap(Bitmap bitmap);
}
