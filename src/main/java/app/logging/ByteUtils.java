package app.logging;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class ByteUtils {

    /**
     * Copies length bytes from source into dest at destPos. Any invalid argument returns dest
     * unchanged, and callers must use the returned array.
     */
    public static byte[] copyRange(byte[] source, int srcPos, byte[] dest, int destPos, int length) {
        // Validate input params
        if (source == null || dest == null) return dest;
        if (srcPos < 0 || srcPos >= source.length) return dest;
        if (destPos < 0 || destPos > dest.length) return dest;
        if (length <= 0 || srcPos + length > source.length) return dest;

        // Way 1 of 2
        int destNewLen = destPos + length;
        // This reallocates when the copy reaches dest's last index or goes past it. Dest length
        // 10, destPos 8 and length 2 give a new 10-byte array.
        if (destNewLen > dest.length - 1) {
            byte[] newDest = new byte[destNewLen];
            for (int i = 0, srcOffset = srcPos; i < destNewLen; i++) {
                if (i < destPos) // Add beginning
                    newDest[i] = dest[i];
                else if (srcOffset - srcPos < length) { // Add remaining
                    newDest[i] = source[srcOffset];
                    srcOffset++;
                }
            }
            return newDest;
        }

        // Way 2 of 2
        for (int i = destPos; i < destPos + length; i++) {
            dest[i] = source[srcPos];
            srcPos++;
        }
        return dest;
    }

    /**
     * Cuts bytes into chunks of byteLength, with the last chunk holding the remainder. For
     * example, 10 bytes by 4 gives 4, 4, 2. A byteLength of zero throws ArithmeticException.
     */
    public static List split(byte[] bytes, int byteLength) {
        List list = new ArrayList();
        int batchSize = bytes.length / byteLength; // floored value only
        int remBytes = bytes.length % byteLength;

        // Split rule:
        if (bytes.length < byteLength) {
            // This returns the input array itself, not a copy. An empty input gives a one-element
            // list.
            list.add(bytes);
            return list;
        }
        for (int i = 0; i < batchSize; i++) {
            byte[] newArray = new byte[byteLength];
            for (int k = 0; k < byteLength; k++) {
                newArray[k] = bytes[(i * byteLength) + k];
            }
            list.add(newArray);
        }
        if (remBytes != 0) {
            byte[] newArray = new byte[remBytes];
            for (int k = 0; k < remBytes; k ++) {
                newArray[k] = bytes[(batchSize * byteLength) + k];
            }
            list.add(newArray);
        }
        return list;
    }


    /**
     * Copy portion of byte array source within range (from, to)
     *
     * NOTE: Only the order of the indexes is checked!
     *
     * @param source Array to get data from
     * @param from From position to start copying from
     * @param to Position where to stop copying.
     *
     * Note: Includes last position. Range example: source[0] to source[4] => length == 5
     *
     */
    public static byte[] subArray(byte[] source, int from, int to) {
        // A to at or past source.length throws ArrayIndexOutOfBoundsException, and from equal to
        // to yields one byte.
        if (from < 0 || to < from) return null;
        byte[] arr = new byte[to - from + 1];
        for (int i = from; i <= to; i ++) {
            arr[i - from] = source[i];
        }
        return arr;
    }

    public static byte[] toGb18030Bytes(String s) {
        try {
            // The result is null only if the charset is unsupported. A null s throws
            // NullPointerException.
            return s.getBytes("GB18030");// returns GB18030 encoded byte[] for string

        } catch (UnsupportedEncodingException exc) {
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Convert byte array to human readable hex string.
     * @param array Byte array.
     * @param length Number of bytes to print.
     * @return String version of byte array.
     */
    public static String toHexString(byte[] array, int length) {
        if (array == null) return "";
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[ ");
        // length must not exceed array.length. Bytes print without a leading zero, so 0x0A shows
        // as "a".
        for (int i = 0; i < length; i++) {
            stringBuilder.append(Integer.toHexString(array[i] & 0xFF)).append(" ");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }


    /**
     * Returns a copy of the array with the byte value appended.
     */
    public static byte[] appendByte(byte[] array, final byte value) {
        if (array != null) {
            int len = array.length;
            byte[] bytes = new byte[len + 1];
            for (int i = 0; i < len; i++) {
                bytes[i] = array[i];
            }
            bytes[len] = value;
            return bytes;
        }
        else
            return new byte[] { value };
    }

    /**
     * Simple array concatenator; a null array is treated as absent.
     * @param array1 first array
     * @param array2 second array
     * @return the joined array, or null if both are null
     */
    public static byte[] concat(byte[] array1, byte[] array2) {
        // The nested ifs only run when at least one side is null, and every branch returns. The
        // non-null array itself is returned, not a copy.
        if (array1 == null || array2 == null)
            if (array1 == null && array2 != null)
                return array2;
            else if (array1 != null && array2 == null)
                return array1;
            else
                return null;

        // With both arrays present, the result is always a fresh array, even if one of them is
        // empty.
        int len = array1.length + array2.length;
        byte[] arr = new byte[len];
        for (int i = 0; i < len; i++) {
            if (i < array1.length)
                arr[i] = array1[i];
            else
                arr[i] = array2[i - array1.length];
        }
        return arr;
    }
}
