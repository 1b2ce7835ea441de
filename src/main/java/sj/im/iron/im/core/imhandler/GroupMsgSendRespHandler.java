/*
 * Handles the reply to a group message send. It decrypts the packet body with the key from
 * SPManager.getAes(), parses it as an MBIMPduGroupMessageSendResp, and posts it on the default
 * EventBus inside a MsgLocalEvent together with the packet's request id. A null packet or a
 * missing body is only logged, and handleMessage returns null on every path.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.config.SPManager;
import sj.im.iron.data.event.MsgLocalEvent;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;

public class GroupMsgSendRespHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            // The request id is read from the packet header before the body is checked, so
            // subscribers can match this reply to the send request that carried the same id.
            long requestId = message.GetRequestId();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMMsg.MBIMPduGroupMessageSendResp resp = IMMsg.MBIMPduGroupMessageSendResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    // The event is posted before the log call, so subscribers get the response
                    // even if building the log string fails.
                    EventBus.getDefault().post(new MsgLocalEvent(resp,requestId));
                    Logger.e("MBIMPduGroupMessageSendResp resp: " +resp.toString());
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
