/*
 * Holds one decoded printer reply: status flags, style, mode, optional payload, and the received
 * CRC bytes that identify it.
 */
package app.printer;

import java.io.Serializable;

public class Packet implements Serializable {
    public boolean flag0 = false;
    public boolean flag1 = false;
    public boolean flag2 = false;
    public boolean flag3 = false;
    public boolean flag4 = false;
    public boolean flag5 = false;
    public boolean flag6 = false;
    /**
     * Set only for style-0 replies that carry bytes after the status bytes; otherwise it stays
     * null.
     */
    public byte[] payload = null;
    public int printStyle = -1;
    public int mode = -1;
    public byte[] checksum = null;

    /**
     * 比较两个数据包checksum序列相同则是同一数据包
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on checksum content, so a packet with a null checksum is never
        // equal to anything, including itself.
        byte[] checksum = ((Packet) obj).checksum;
        if (this.checksum == null || checksum == null || this.checksum.length != checksum.length) {
            return false;
        }
        for (int i = 0; i < this.checksum.length; i++) {
            if (this.checksum[i] != checksum[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
