/*
 * Handles the MBIMPduRedEnvelopeResultGetResp reply. The body is decrypted with the key from
 * SPManager.getAes(), parsed, posted on the default EventBus, and then logged in full.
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

public class RedPagDetailHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMMsg.MBIMPduRedEnvelopeResultGetResp resp = IMMsg.MBIMPduRedEnvelopeResultGetResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    // Subscribers are told before the log call, so an exception raised while
                    // logging does not stop delivery.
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
