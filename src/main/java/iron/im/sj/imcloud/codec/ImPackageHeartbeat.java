/*
 * Builds a raw package whose base header is an IM heartbeat; setting the flag zeroes its length.
 */
package iron.im.sj.imcloud.codec;

/**
 * 专门预留给心跳使用
 */
public class ImPackageHeartbeat extends ImPackageRawData {
    public ImPackageHeartbeat() {
        this.baseHeader = new ImBaseHeader();
        this.baseHeader.setBizType((byte)ImBaseHeader.kBizTypeIM);
        this.baseHeader.setHeartbeat(true);
    }
}
