/*
 * Holds one IM packet as a base header, a business header and a body, and converts it to and from
 * a byte stream. decode reads the base header, stops there for a heartbeat, then reads the
 * business header and takes the body length as the base header's package length minus the business
 * header size. On a short read it rewinds the buffer to where the packet began, so the caller can
 * try again once more bytes arrive. encode writes the same layout in reverse and sets the package
 * length before writing the base header. copyHeaderFrom clones another packet's headers so that a
 * reply can reuse them.
 */
package iron.im.sj.imcloud.codec;

import io.netty.buffer.ByteBuf;

// IM消息包数据内容
public class ImPackageRawData {
    /**
     * Both headers start non-null. copyHeaderFrom may replace them with clones, and decode
     * recreates either one if it is null.
     */
    protected ImBaseHeader  baseHeader = new ImBaseHeader();
    private ImBizHeader     bizHeader = new ImBizHeader();
    /**
     * Stays null until setBody or a non-heartbeat decode sets it. A heartbeat decode leaves it
     * untouched.
     */
    private byte[]          body = null;

    public ImPackageRawData() {
    }

    public boolean isHeartbeat(){
        // When there is no base header, the packet does not count as a heartbeat.
        return baseHeader == null ? false : baseHeader.isHeartbeat();
    }

    // 获取模块id
    public int getModuleId() {
        // Returns 0 when there is no business header, and so does getCommandId.
        return bizHeader == null ? 0 : bizHeader.getModuleId();
    }

    // 获取命令id
    public int getCommandId() {
        return bizHeader == null ? 0 : bizHeader.getCommandId();
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    // 设置消息唯一id
    public void setRequestId(long request_id) {
        // Flags the optional request id as used and then stores it. When there is no business
        // header, the call does nothing.
        if (bizHeader != null) {
            bizHeader.setUseRequestId(true);
            bizHeader.setRequestId(request_id);
        }
    }

    // 获取消息唯一id
    public long GetRequestId() {
        return bizHeader == null ? 0 : bizHeader.getRequestId();
    }

    // 设置保留字段
    public void setReserved(long reserved) {
        // Works like setRequestId: it flags the reserved field as used and then stores it.
        if (bizHeader != null) {
            bizHeader.setUseReserved(true);
            bizHeader.setReserved(reserved);
        }
    }

    // 获取保留字段
    public long getReserved() {
        return bizHeader == null ? 0 : bizHeader.getReserved();
    }

    // 根据对端消息包头生成本地消息包头
    public void copyHeaderFrom(ImPackageRawData other) {
        // A null argument leaves both headers as they are. Each header is replaced only when the
        // other packet has one.
        if (other != null) {

            if (other.baseHeader != null) {
                this.baseHeader = other.baseHeader.clone();
            }

            if (other.bizHeader != null) {
                this.bizHeader = other.bizHeader.clone();
            }
        }
    }

    // TCP消息流的解码函数
    public DecodeRetcode decode(ByteBuf buf) {
        DecodeRetcode ret;

        // A null buffer is reported as ILLEGAL, which ImClientHandler answers by closing the
        // channel.
        if (buf == null) {
            ret = DecodeRetcode.DECODE_RETCODE_ILLEGAL;
        } else if (buf.readableBytes() < ImBaseHeader.kMinBaseHeaderBytes) {
            System.out.println("decode failed -- not enough len: " + buf.readableBytes() + " < " + ImBaseHeader.kMinBaseHeaderBytes);
            // Nothing has been read at this point, so no rewind is needed.
            ret = DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        } else {
            // The mark lets each later NOT_ENOUGH_LEN return the reader to the first byte of this
            // packet, so a retry decodes both headers again.
            buf.markReaderIndex();

            if (baseHeader == null) {
                baseHeader = new ImBaseHeader();
            }

            ret = baseHeader.decode(buf);

            if (ret == DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
                System.out.println("decode failed -- decode baseheader failed. retcode: " + ret);
                buf.resetReaderIndex();
            } else if (ret != DecodeRetcode.DECODE_RETCODE_SUCCESS) {
                // Failure codes other than NOT_ENOUGH_LEN leave the reader where header decoding
                // stopped.
                System.out.println("decode failed -- decode baseheader failed. retcode: " + ret);
            } else {
                // A heartbeat succeeds after the base header alone, with no business header and no
                // body read.
                if (baseHeader.isHeartbeat()){      // 心跳包直接return
                    return DecodeRetcode.DECODE_RETCODE_SUCCESS;
                }

                if (bizHeader == null) {
                    bizHeader = new ImBizHeader();
                }

                ret = bizHeader.decode(buf);
                if (ret == DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
                    System.out.println("decode failed -- decode bizheader failed. retcode: " + ret);
                    buf.resetReaderIndex();
                } else if (ret != DecodeRetcode.DECODE_RETCODE_SUCCESS) {
                    System.out.println("decode failed -- decode bizheader failed. retcode: " + ret);
                } else {
                    // The package length counts the business header plus the body, matching
                    // encode. For example, a length of 100 with a 20-byte business header gives an
                    // 80-byte body.
                    long bodyLenValue = baseHeader.getPackageLen() - bizHeader.getBizHeaderBytes();
                    // The cast value is used only after the range check below passes.
                    int bodyLen = (int)bodyLenValue;

                    // A package length smaller than the business header gives a negative result,
                    // for example 10 - 20 = -10, which is reported as ILLEGAL.
                    if (bodyLenValue < 0 || bodyLenValue > Integer.MAX_VALUE) {
                        System.out.println("decode failed -- illegal body len: " + bodyLenValue);
                        ret = DecodeRetcode.DECODE_RETCODE_ILLEGAL;
                    } else if (buf.readableBytes() < bodyLen) {
                        System.out.println("decode failed -- not enough len. " + buf.readableBytes() + " < " + bodyLen);
                        // The body is not complete yet, so the reader goes back to the packet
                        // start.
                        buf.resetReaderIndex();
                        ret = DecodeRetcode.DECODE_RETCODE_NOT_ENOUGH_LEN;
                    } else  {
                        // A new array is allocated on each successful decode.
                        body = new byte[bodyLen];
                        buf.readBytes(body, 0, bodyLen);
                        ret = DecodeRetcode.DECODE_RETCODE_SUCCESS;
                    }
                }
            }
        }
        return ret;
    }

    // 编码
    public boolean encode(ByteBuf buf, int module_id, int command_id, byte[] body) {
        // Returns true only when every write succeeded.
        boolean result = false;

        if (buf != null && baseHeader != null) {
            if(baseHeader.isHeartbeat()){
                // For a heartbeat, the module id, command id and body arguments are ignored.
                result = baseHeader.encode(buf);    // 心跳包只编码基础包头
            }else if(bizHeader != null){
                // With a 20-byte business header and an 80-byte body, the package length is 100,
                // which is the value decode subtracts from.
                int package_len = bizHeader.getBizHeaderBytes();
                if (body != null) {
                    package_len += body.length;
                }

                // This must be set before the base header is written, because the base header
                // carries the package length.
                baseHeader.setPackageLen(package_len);

                if (!baseHeader.encode(buf)) {
                    System.out.println("encode failed -- baseHeader encode failed");
                } else {
                    // The passed ids overwrite those in the business header, so a header copied
                    // from a request can carry new ids.
                    bizHeader.setModuleId(module_id);
                    bizHeader.setCommandId(command_id);
                    if (!bizHeader.encode(buf)) {
                        System.out.println("encode failed -- bizHeader encode failed");
                    } else {
                        if (body != null) {
                            buf.writeBytes(body);
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        String content = "{ package: ";
        if(baseHeader != null)
            content += baseHeader.toString();
        if(bizHeader != null)
            content += bizHeader.toString();
        content += "}";
        return content;
    }
}
