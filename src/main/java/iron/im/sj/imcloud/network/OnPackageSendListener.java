package iron.im.sj.imcloud.network;

/**
 * 数据包发送结果回调
 */
public interface OnPackageSendListener {
    /**
     * Called once per package, from the caller's thread on early failures and from a Netty thread
     * once the write has succeeded or failed.
     */
    void onSend(PackageSendRetCode code);
}
