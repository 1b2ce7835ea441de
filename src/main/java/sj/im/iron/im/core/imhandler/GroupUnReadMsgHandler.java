/*
 * Decodes the reply that carries a group's unread messages. The decrypted body is parsed as an
 * MBIMPduGroupMessageUnreadMsgResp, posted on the default EventBus, and then logged.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;

public class GroupUnReadMsgHandler extends BaseEventHandler {
    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            // Without a body there is nothing to decrypt, so this case logs the module and command
            // ids and posts no event.
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMMsg.MBIMPduGroupMessageUnreadMsgResp resp = IMMsg.MBIMPduGroupMessageUnreadMsgResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    EventBus.getDefault().post(resp);
                    Logger.e(resp.toString());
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
