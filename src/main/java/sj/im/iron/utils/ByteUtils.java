/*
 * Splits a long into eight bytes, least significant first; 0x0102 gives {0x02, 0x01, 0, 0, 0, 0,
 * 0, 0}. Masking with 0xff keeps each slot to a single byte, even for negative input.
 */
package sj.im.iron.utils;

public class ByteUtils {

    public static byte[] getBytes(long data) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) (data & 0xff);
        bytes[1] = (byte) ((data >> 8) & 0xff);
        bytes[2] = (byte) ((data >> 16) & 0xff);
        bytes[3] = (byte) ((data >> 24) & 0xff);
        bytes[4] = (byte) ((data >> 32) & 0xff);
        bytes[5] = (byte) ((data >> 40) & 0xff);
        bytes[6] = (byte) ((data >> 48) & 0xff);
        bytes[7] = (byte) ((data >> 56) & 0xff);
        return bytes;
    }
}
