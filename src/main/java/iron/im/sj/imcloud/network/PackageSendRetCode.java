package iron.im.sj.imcloud.network;

/**
 * 数据包发送结果
 */
public enum PackageSendRetCode {
    /**
     * 发送成功
     */
    kPackageSendRetCodeSuccess,
    /**
     * 编码或写入失败
     */
    kPackageSendRetCodeFailed,
    /**
     * 服务未启动或未连接
     */
    kPackageSendRetCodeNotConnected,
    /**
     * 空数据包
     */
    kPackageSendRetCodeEmptyPackage
}
