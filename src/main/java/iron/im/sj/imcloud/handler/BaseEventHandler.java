package iron.im.sj.imcloud.handler;

import iron.im.sj.imcloud.codec.ImPackageRawData;

// 默认的回调处理类
public abstract class BaseEventHandler {
    // 订阅收到消息的事件
    public abstract ImPackageRawData handleMessage(ImPackageRawData data) throws Exception;
}
