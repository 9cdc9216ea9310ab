// Stands in for a Bluetooth SPP printer at the far end of an RFCOMM link (a receipt/label printer, or a dot-matrix
// printer of the kind app.protocol.PrintCommand talks to): it keeps every byte it is sent and answers the one-way
// handshake and the two-way frames as such a printer does.
package devices.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * One printer, found by its Bluetooth address. Bytes it is sent: {@link #received()} (everything on the wire),
 * {@link #frames()} (two-way frames), {@link #printed()} (what it prints: raw bytes outside the handshake and frames,
 * plus the payload of every data frame).
 *
 * <p>One-way handshake: {@code 1B 1D 1E 04 0F 04 c0 c1 c2 c3 1B 1D 1F} is answered with
 * {@code [type, 4, CRC32(c0..c3) LE, 0, 0, 0, model]}. Two-way frames {@code 1A cmd seq lenLo lenHi payload CRC32LE}
 * (len = payload + 4) are answered with {@code 1A 18 seq lenLo lenHi style flags [payload] CRC32LE}, style 0 = taken:
 * 0x15 switch to two-way, 0x17 reset sequence (no payload) or data, 0x14 clear cache and 0x13 status (status byte
 * as payload), 0x16 status with a 4-byte challenge (payload {@code [type, 4, CRC32(challenge) LE, 0, 0, 0, model]}).
 */
public class SppPrinterPeer {
    /** Printer type codes as the protocol reports them: 0 24-pin, 1 9-pin, 2 thermal, 4/5 ink. */
    public static final int TYPE_DOT24 = 0;
    /** Frame/status flag bits: bit 0 online, 1 drawer open, 2 cover open, 3 paper out, 4 busy, 5 cutter, 6 heat, 7 error. */
    public static final int FLAG_ONLINE = 0x01;

    private static final Map<String, SppPrinterPeer> PEERS = new ConcurrentHashMap<>();
    private static final byte[] HANDSHAKE_HEAD = {0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04};
    private static final byte[] HANDSHAKE_TAIL = {0x1B, 0x1D, 0x1F};

    /** A decoded two-way frame the printer received. */
    public static final class Frame {
        public final int command;
        public final int seq;
        public final byte[] payload;

        Frame(int command, int seq, byte[] payload) {
            this.command = command;
            this.seq = seq;
            this.payload = payload;
        }
    }

    public final String address;
    /** Type code sent in the handshake and status replies. */
    public volatile int type = TYPE_DOT24;
    /** Whether the printer answers the one-way handshake. */
    public volatile boolean oneWay = true;
    /** Whether the printer answers two-way frames. */
    public volatile boolean twoWay = true;
    /** Flag byte of every reply and the status byte of status replies. */
    public volatile int status = FLAG_ONLINE;
    public volatile String model = "DOT24";

    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<Frame> frames = new ArrayList<>();
    private volatile Thread link;

    private SppPrinterPeer(String address) {
        this.address = address;
    }

    /** Puts a printer at this address (replacing any earlier one there). */
    public static SppPrinterPeer install(String address) {
        SppPrinterPeer peer = new SppPrinterPeer(address.toUpperCase());
        SppPrinterPeer old = PEERS.put(peer.address, peer);
        if (old != null) old.link = null;
        return peer;
    }

    /** The printer at this address, or null when there is none (a link to it fails). */
    public static SppPrinterPeer at(String address) {
        return address == null ? null : PEERS.get(address.toUpperCase());
    }

    /** Switches every printer off. */
    public static void clear() {
        for (SppPrinterPeer peer : PEERS.values()) peer.link = null;
        PEERS.clear();
    }

    /**
     * Serves one link: reads what the host writes into {@code fromHost} and answers on {@code toHost}. A printer
     * serves one link at a time, so a new link ends the previous one.
     */
    public void attach(final InputStream fromHost, final OutputStream toHost) {
        Thread t = new Thread(() -> serve(fromHost, toHost), "spp-printer-" + address);
        t.setDaemon(true);
        link = t;
        t.start();
    }

    public synchronized byte[] received() {
        return wire.toByteArray();
    }

    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    public synchronized List<Frame> frames() {
        return new ArrayList<>(frames);
    }

    /**
     * The printer's side of the link: a reader takes bytes off the wire as they come (a blocking read, so a sender
     * waiting for room in the link goes on at once), and this thread handles them; a command left incomplete for
     * 50 ms is printed as it is.
     */
    private void serve(InputStream in, OutputStream out) {
        final Thread server = Thread.currentThread();
        final BlockingQueue<byte[]> wireIn = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> read(in, wireIn, server), "spp-printer-read-" + address);
        reader.setDaemon(true);
        reader.start();
        byte[] pending = new byte[0];
        try {
            while (link == server) {
                byte[] chunk = wireIn.poll(50, TimeUnit.MILLISECONDS);
                if (chunk == null) {
                    if (pending.length > 0) pending = consume(pending, out, true);
                    continue;
                }
                synchronized (this) {
                    wire.write(chunk, 0, chunk.length);
                }
                byte[] more = new byte[pending.length + chunk.length];
                System.arraycopy(pending, 0, more, 0, pending.length);
                System.arraycopy(chunk, 0, more, pending.length, chunk.length);
                pending = consume(more, out, false);
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    /** Takes what the host writes off the wire into {@code wireIn} while {@code server} serves the link. */
    private void read(InputStream in, BlockingQueue<byte[]> wireIn, Thread server) {
        byte[] buf = new byte[4096];
        while (link == server) {
            try {
                int n = in.read(buf);
                if (n < 0) return; // the host closed its end
                wireIn.add(Arrays.copyOf(buf, n));
            } catch (IOException e) {
                // the thread that wrote last has ended (the pipe says so while it is empty): the next write comes from
                // another one
                try {
                    Thread.sleep(5);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }
    }

    /** Handles every complete command at the start of data; returns what is left waiting for more bytes. */
    private byte[] consume(byte[] data, OutputStream out, boolean flush) throws IOException {
        int pos = 0;
        int rawStart = 0;
        while (pos < data.length) {
            int used = 0;
            boolean waiting = false;
            if (oneWay && startsWith(data, pos, HANDSHAKE_HEAD)) {
                if (data.length - pos < 13) {
                    waiting = true;
                } else if (startsWith(data, pos + 10, HANDSHAKE_TAIL)) {
                    print(data, rawStart, pos);
                    byte[] challenge = new byte[4];
                    System.arraycopy(data, pos + 6, challenge, 0, 4);
                    out.write(statusReply(challenge));
                    out.flush();
                    used = 13;
                }
            } else if (twoWay && data[pos] == 0x1A && pos + 1 < data.length && data[pos + 1] >= 0x13 && data[pos + 1] <= 0x17) {
                if (data.length - pos < 5) {
                    waiting = true;
                } else {
                    int len = (data[pos + 3] & 0xFF) | (data[pos + 4] & 0xFF) << 8;
                    if (len >= 4 && len <= 4096) {
                        if (data.length - pos < 5 + len) {
                            waiting = true;
                        } else if (crcOk(data, pos, 5 + len)) {
                            print(data, rawStart, pos);
                            answerFrame(data, pos, len, out);
                            used = 5 + len;
                        }
                    }
                }
            } else if (twoWay && data[pos] == 0x1A && pos + 1 == data.length) {
                waiting = true;
            } else if (oneWay && data.length - pos < HANDSHAKE_HEAD.length && startsWith(HANDSHAKE_HEAD, 0, slice(data, pos))) {
                waiting = true;
            }
            if (waiting && !flush) {
                print(data, rawStart, pos);
                return slice(data, pos);
            }
            if (used > 0) {
                pos += used;
                rawStart = pos;
            } else {
                pos++;
            }
            flush = false;
        }
        print(data, rawStart, pos);
        return new byte[0];
    }

    private void answerFrame(byte[] data, int pos, int len, OutputStream out) throws IOException {
        int command = data[pos + 1] & 0xFF;
        int seq = data[pos + 2] & 0xFF;
        byte[] payload = new byte[len - 4];
        System.arraycopy(data, pos + 5, payload, 0, payload.length);
        synchronized (this) {
            frames.add(new Frame(command, seq, payload));
            if (command == 0x17 && payload.length > 0) printed.write(payload, 0, payload.length);
        }
        byte[] reply;
        switch (command) {
            case 0x13: // status
            case 0x14: // clear cache
                reply = new byte[]{(byte) status};
                break;
            case 0x16: // status with challenge
                reply = statusReply(payload);
                break;
            default: // 0x15 two-way on, 0x17 reset sequence / data
                reply = new byte[0];
                break;
        }
        out.write(frame(seq, reply));
        out.flush();
    }

    private byte[] statusReply(byte[] challenge) {
        byte[] name = model.getBytes();
        byte[] reply = new byte[9 + name.length];
        reply[0] = (byte) type;
        reply[1] = 4;
        long crc = crc32(challenge, 0, challenge.length);
        for (int i = 0; i < 4; i++) reply[2 + i] = (byte) (crc >> (8 * i));
        System.arraycopy(name, 0, reply, 9, name.length);
        return reply;
    }

    private byte[] frame(int seq, byte[] payload) {
        int len = 2 + payload.length + 4;
        byte[] f = new byte[5 + len];
        f[0] = 0x1A;
        f[1] = 0x18;
        f[2] = (byte) seq;
        f[3] = (byte) len;
        f[4] = (byte) (len >> 8);
        f[5] = 0; // style 0: taken
        f[6] = (byte) status;
        System.arraycopy(payload, 0, f, 7, payload.length);
        long crc = crc32(f, 0, f.length - 4);
        for (int i = 0; i < 4; i++) f[f.length - 4 + i] = (byte) (crc >> (8 * i));
        return f;
    }

    private synchronized void print(byte[] data, int from, int to) {
        if (to > from) printed.write(data, from, to - from);
    }

    private static boolean crcOk(byte[] data, int pos, int total) {
        long crc = crc32(data, pos, total - 4);
        long sent = (data[pos + total - 4] & 0xFFL) | (data[pos + total - 3] & 0xFFL) << 8
                | (data[pos + total - 2] & 0xFFL) << 16 | (data[pos + total - 1] & 0xFFL) << 24;
        return crc == sent;
    }

    private static long crc32(byte[] data, int off, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, off, len);
        return crc.getValue();
    }

    private static boolean startsWith(byte[] data, int pos, byte[] head) {
        if (data.length - pos < head.length) return false;
        for (int i = 0; i < head.length; i++) {
            if (data[pos + i] != head[i]) return false;
        }
        return true;
    }

    private static byte[] slice(byte[] data, int from) {
        byte[] rest = new byte[data.length - from];
        System.arraycopy(data, from, rest, 0, rest.length);
        return rest;
    }
}
