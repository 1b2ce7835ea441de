package iron.im.sj.imcloud.network;

/**
 * 数据包发送结果回调
 */
public interface OnPackageSendListener {
    /**
     * Called once per package, from the caller's thread on early failures and from a Netty thread
     * on success.
     */
    void onSend(PackageSendRetCode code);
}
