/*
 * Encodes and decodes the base header of a package: one flag byte, then a 1 to 4 byte big-endian
 * length. The flag byte packs the heartbeat bit (0x80), a 5-bit business type in bits 2-6 and, in
 * bits 0-1, the size of the length field minus 1. setPackageLen keeps packageBytes in step with
 * packageLen through CodecUtil, and decode reads the same layout that encode writes.
 */
package iron.im.sj.imcloud.codec;

import io.netty.buffer.ByteBuf;

import iron.im.sj.imcloud.util.CodecUtil;

/**
 * 基础头（必须）
 */
public class ImBaseHeader {
    /**
     * Smallest encoded size: the flag byte plus a one-byte length.
     */
    public static int kMinBaseHeaderBytes = 2;

    public static int kBizTypeIllegal = 0;
    public static int kBizTypeIM = 1;

    /**
     * Example flag byte 0x85 (1000 0101): heartbeat is true, bizType is (0x85 >> 2) & 0x1F = 1,
     * and packageBytes is 0x85 & 0x03 = 1, so a 2-byte length follows.
     */
    private static int kBitMaskHeartbeat = 0x80;    // 1000 0000
    private static int kBitMaskBizType = 0x1F;      // 0001 1111
    private static int kBitMaskPackageBytes = 0x03; // 11

    /**
     * 是否是心跳包
     */
    private boolean isHeartbeat = false;

    /**
     * 业务类型
     */
    private byte bizType = (byte)kBizTypeIM;
    // 包长度字段的字节数减1（0~3 对应 1~4 字节），初始值设置为0
    private int packageBytes = 0;
    /**
     * 包含扩展头在内的整个包长度（包括应用层）
     */
    private long packageLen = 0;

    public boolean isHeartbeat() {
        return isHeartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        isHeartbeat = heartbeat;
        // Turning the flag on or off resets packageLen to 0 and packageBytes to match.
        setPackageLen(0);
    }

    public byte getBizType() {
        return bizType;
    }

    public void setBizType(byte bizType) {
        this.bizType = bizType;
    }

    public int getPackageBytes() {
        return packageBytes;
    }

    public long getPackageLen() {
        return packageLen;
    }

    public void setPackageLen(long packageLen) {
        this.packageLen = packageLen;
        // packageBytes is derived here and never set on its own; encode writes length bytes only
        // for values 0 to 3.
        this.packageBytes = CodecUtil.getInstance().calcValueBytes(packageLen) - 1;
    }

    /**
     * 获取头信息总的字节数
     * @return
     */
    public int getBaseHeaderBytes() {
        // The flag byte plus the length field: packageBytes 1 gives (1 + 1) + 1 = 3 bytes.
        return (packageBytes + 1) + 1;
    }

    @Override
    public ImBaseHeader clone() {
        ImBaseHeader obj = new ImBaseHeader();
        // setHeartbeat zeroes the length, which is why setPackageLen comes after it here.
        obj.setHeartbeat(this.isHeartbeat);
        obj.setBizType(this.bizType);
        obj.setPackageLen(this.packageLen);
        return obj;
    }

    /**
     * 解码头部信息
     * @param buffer
     * @return
     */
    public DecodeRetcode decode(ByteBuf buffer) {
        if (buffer == null) return DecodeRetcode.DECODE_RETCODE_ILLEGAL;

        // Only the flag byte is needed to learn the size of the length field, and nothing has been
        // consumed when this returns.
        if (buffer.readableBytes() <  1) {
            return DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        int start = buffer.readerIndex();
        short headChar = buffer.readUnsignedByte();
        this.isHeartbeat = (kBitMaskHeartbeat & headChar) != 0;
        this.bizType = (byte)((headChar >> 2) & kBitMaskBizType);
        this.packageBytes = headChar & kBitMaskPackageBytes;
        this.packageLen = 0;
        // packageBytes + 1 more bytes must be readable; flag 0x86 (0x86 & 3 = 2) needs 3.
        if (buffer.readableBytes() < this.packageBytes + 1) {
            // The flag byte is given back, so the header is read whole once the rest arrives.
            buffer.readerIndex(start);
            return DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        if (this.packageBytes == 0) {
            this.packageLen = buffer.readUnsignedByte();
        } else if (this.packageBytes == 1) {
            this.packageLen = buffer.readUnsignedShort();
        } else if (this.packageBytes == 2) {
            // Three-byte length: the high byte is shifted left by 16 and OR'd with the next two,
            // so 0x01 0x00 0x10 gives 65536 + 16 = 65552.
            this.packageLen = buffer.readUnsignedByte();
            this.packageLen <<= 16;
            this.packageLen |= buffer.readUnsignedShort();
        } else if (this.packageBytes == 3) {
            this.packageLen = buffer.readUnsignedInt();
        }

        return DecodeRetcode.DECODE_RETCODE_SUCCESS;
    }

    /**
     * 编码头部信息
     * @param buffer
     * @return
     */
    public boolean encode(ByteBuf buffer) {
        if (buffer == null) return false;

        byte headChar = 0;
        headChar = (byte)(headChar | (this.isHeartbeat ? kBitMaskHeartbeat : 0));
        // A bizType above 31 loses its high bits to the mask, so only 0 to 31 survive a round
        // trip.
        headChar = (byte)(headChar | ((this.bizType & kBitMaskBizType) << 2));
        headChar = (byte)(headChar | (this.packageBytes & kBitMaskPackageBytes));

        buffer.writeByte(headChar);
        // 写入packageLen
        if (this.packageBytes == 0) {
            buffer.writeByte((byte) (this.packageLen & 0xFF));
        } else if (this.packageBytes == 1) {
            buffer.writeShort((int) (this.packageLen & 0xFFFF));
        } else if (this.packageBytes == 2) {
            buffer.writeByte((byte) ((this.packageLen >> 16) & 0xFF));
            buffer.writeShort((int) (this.packageLen & 0xFFFF));
        } else if (this.packageBytes == 3) {
            // The four-byte case writes the low 32 bits of packageLen, and decode reads them back
            // unsigned.
            buffer.writeInt((int)this.packageLen);
        }

        return true;
    }

    @Override
    public String toString() {
        String result = "{baseHeader: {isHeartbeat: %b}, {bizType: %d}, {packageBytes: %d}, {packageLen: {%d}}}";
        // Prints packageBytes + 1, the real byte width of the length field, not the stored value.
        return String.format(result, isHeartbeat, bizType, packageBytes + 1, packageLen);
    }
}
