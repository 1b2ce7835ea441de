package iron.im.sj.imcloud.codec;

/**
 * 解码结果
 */
public enum DecodeRetcode {
    /**
     * 解码成功
     */
    DECODE_RETCODE_SUCCESS,
    /**
     * 数据不足一个完整的包，等待更多数据
     */
    DECODE_RETCODE_NOT_ENOUGH_LEN,
    /**
     * 非法数据
     */
    DECODE_RETCODE_ILLEGAL
}
