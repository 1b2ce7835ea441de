/*
 * Encodes and decodes the business header: one flag byte, a 16-bit version and a 16-bit word that
 * splits a 7-bit module id from a 9-bit command id. After these come an optional 8-byte request id
 * and an optional 8-byte reserved field, each present only when its flag is set. getBizHeaderBytes
 * reports the size those flags imply. decode reads the fields in the same order encode writes
 * them, so the two must change together.
 */
package iron.im.sj.imcloud.codec;

import io.netty.buffer.ByteBuf;

/**
 * 业务头
 */
public class ImBizHeader {
    /**
     * Flag byte (1) plus version (2) plus the module/command word (2).
     */
    public static int kMinBizHeaderBytes = 5;

    /**
     * Flag byte bits from low to high: bits 0-1 hold bit01, then come resend, compress, crypt,
     * request id and reserved, with extend at bit 7.
     */
    private static int kBitMaskBit0 = 0x01;
    private static int kBitMaskBit1 = 0x02;
    private static int kBitMaskIsResend = 0x04;
    private static int kBitMaskIsCompress = 0x08;
    private static int kBitMaskIsCrypt = 0x10;
    private static int kBitMaskUseRequestId = 0x20;
    private static int kBitMaskUseReserved = 0x40;
    /**
     * useExtend is only a flag bit in this class: no extension bytes are read, written or counted
     * by getBizHeaderBytes.
     */
    private static int kBitMaskUseExtend = 0x80;

    /**
     * 前2bits，保留未来使用
     * 0：默认值
     */
    private byte bit01 = 0;
    /**
     * 是否是重发包
     * false：默认值
     */
    private boolean isResend = false;
    /**
     * 数据包是否压缩
     * false：默认值
     */
    private boolean isCompress = false;
    /**
     * 是否加密
     * false：默认值
     */
    private boolean isCrypt = false;
    /**
     * 是否使用请求id
     * false：默认值 false
     */
    private boolean useRequestId = false;
    /**
     * 是否使用保留字:预留8字节字段
     * false：默认值
     */
    private boolean useReserved = false;
    /**
     * 是否使用扩展头
     * false：默认值
     */
    private boolean useExtend = false;

    /**
     * 版本
     * 0：默认值
     */
    private int version = 0;
    /**
     * 模块id
     * 0：默认值
     */
    private int moduleId = 0;
    /**
     * 操作id
     * 0：默认值
     */
    private int commandId = 0;
    /**
     * 用户请求id
     * 0：默认值
     */
    private long requestId = 0;
    /**
     * 保留字段
     * 0：默认值
     */
    private long reserved = 0;

    public byte getBit01() {
        return bit01;
    }

    public void setBit01(byte bit01) {
        this.bit01 = bit01;
    }

    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean resend) {
        isResend = resend;
    }

    public boolean isCompress() {
        return isCompress;
    }

    public void setCompress(boolean compress) {
        isCompress = compress;
    }

    public boolean isCrypt() {
        return isCrypt;
    }

    public void setCrypt(boolean crypt) {
        isCrypt = crypt;
    }

    public boolean isUseRequestId() {
        return useRequestId;
    }

    public void setUseRequestId(boolean useRequestId) {
        this.useRequestId = useRequestId;
    }

    public boolean isUseReserved() {
        return useReserved;
    }

    public void setUseReserved(boolean useReserved) {
        this.useReserved = useReserved;
    }

    public boolean isUseExtend() {
        return useExtend;
    }

    public void setUseExtend(boolean useExtend) {
        this.useExtend = useExtend;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public long getReserved() {
        return reserved;
    }

    public void setReserved(long reserved) {
        this.reserved = reserved;
    }

    // 获取业务头信息总的字节数
    public int getBizHeaderBytes() {
        // Only the two optional longs change the size: request id on and reserved off gives 5 + 8
        // = 13, and both on give 21.
        return kMinBizHeaderBytes + (this.useRequestId ? 8 : 0) + (this.useReserved ? 8 : 0);
    }

    /**
     * Every field is copied through a plain setter, and no field is derived from another, so the
     * order of these calls does not matter, unlike in ImBaseHeader.clone.
     */
    @Override
    public ImBizHeader clone() {
        ImBizHeader obj = new ImBizHeader();
        obj.setBit01(this.bit01);
        obj.setResend(this.isResend);
        obj.setCompress(this.isCompress);
        obj.setCrypt(this.isCrypt);
        obj.setUseRequestId(this.useRequestId);
        obj.setUseReserved(this.useReserved);
        obj.setUseExtend(this.useExtend);
        obj.setVersion(this.version);
        obj.setModuleId(this.moduleId);
        obj.setCommandId(this.commandId);
        obj.setRequestId(this.requestId);
        obj.setReserved(this.reserved);

        return obj;
    }

    /**
     * 解码头部信息（至少需要5个字节）
     * @param buffer
     * @return
     */
    public DecodeRetcode decode(ByteBuf buffer) {
        if (buffer == null) return DecodeRetcode.DECODE_RETCODE_ILLEGAL;

        if (buffer.readableBytes() <  kMinBizHeaderBytes) {
            return DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        short headChar = buffer.readUnsignedByte();
        // bit01 keeps only the two low bits, the same mask encode applies.
        this.bit01      = (byte)((kBitMaskBit0 | kBitMaskBit1) & headChar);
        this.isResend   = (kBitMaskIsResend & headChar) != 0;
        this.isCompress = (kBitMaskIsCompress & headChar) != 0;
        this.isCrypt    = (kBitMaskIsCrypt & headChar) != 0;
        this.useRequestId   = (kBitMaskUseRequestId & headChar) != 0;
        this.useReserved= (kBitMaskUseReserved & headChar) != 0;
        this.useExtend = (kBitMaskUseExtend & headChar) != 0;

        // 版本和类型，共4个字节
        this.version = buffer.readUnsignedShort();
        int bodyType = buffer.readUnsignedShort();
        // Example: the word 0x0605 (1541) gives moduleId 1541 >> 9 = 3 and commandId 1541 & 0x1FF
        // = 5.
        this.moduleId = bodyType >> 9;      // 11111110 00000000其中的7bit
        this.commandId = bodyType & 0x01FF; // 00000001 11111111其中的9bit

        // Each optional long is checked on its own; a NOT_ENOUGH_LEN here comes after the first
        // five bytes were read, and the reader index is not moved back.
        if (this.useRequestId) {
            if (buffer.readableBytes() < 8) {
                return DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }

            this.requestId = buffer.readLong();
        }

        // The reserved field follows the request id, so where it sits depends on useRequestId.
        if (this.useReserved) {
            if (buffer.readableBytes() < 8) {
                return DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }

            this.reserved = buffer.readLong();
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
        // Only the low two bits of bit01 are kept, and any higher bits set on it are dropped.
        headChar = (byte)(headChar | (bit01 & (kBitMaskBit0 | kBitMaskBit1)));
        headChar = (byte)(headChar | (this.isResend ? kBitMaskIsResend : 0));
        headChar = (byte)(headChar | (this.isCompress ? kBitMaskIsCompress : 0));
        headChar = (byte)(headChar | (this.isCrypt ? kBitMaskIsCrypt : 0));
        headChar = (byte)(headChar | (this.useRequestId ? kBitMaskUseRequestId : 0));
        headChar = (byte)(headChar | (this.useReserved ? kBitMaskUseReserved : 0));
        headChar = (byte)(headChar | (this.useExtend ? kBitMaskUseExtend : 0));

        buffer.writeByte(headChar);
        // writeShort keeps the low 16 bits, so version must fit 0 to 65535 to decode back
        // unchanged.
        buffer.writeShort(this.version);
        // moduleId must fit 0 to 127 and commandId 0 to 511: moduleId 3 with commandId 5 gives (3
        // << 9) | 5 = 1541, while moduleId 128 shifts into bit 16, which writeShort drops.
        int bodyType = (this.moduleId << 9) | (this.commandId & 0x01FF);
        buffer.writeShort(bodyType);
        // Optional fields are written in the order decode reads them: the request id first, then
        // the reserved field.
        if (this.useRequestId) {
            buffer.writeLong(requestId);
        }
        if (this.useReserved) {
            buffer.writeLong(reserved);
        }

        return true;
    }

    @Override
    public String toString() {
        String fmt = "{bizHeader: {bit01: %d}, {isResend: %b}, {isCompress: %b}";
        fmt += ", {isCrypt: %b}, {useRequestId: %b}, {useReserved: %b}, {useExtend: %b}";
        fmt += ", {version: %d}, {moduleId: %d}, {commandId: %d}, {requestId: %d}, {reserved: %d}";
        fmt += "}";
        return String.format(fmt, bit01, isResend, isCompress, isCrypt, useRequestId, useReserved, useExtend, version, moduleId, commandId, requestId, reserved);
    }
}
