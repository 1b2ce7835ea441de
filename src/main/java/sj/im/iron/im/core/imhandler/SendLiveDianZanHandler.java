/*
 * Decodes an MBIMPduLiveLikeSendResp reply. The body is decrypted with the SPManager.getAes() key,
 * parsed, logged, and posted on the default EventBus for subscribers registered to that message
 * type.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMLive;
import sj.im.iron.utils.AESUtils;

public class SendLiveDianZanHandler extends BaseEventHandler{
    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) throws Exception {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMLive.MBIMPduLiveLikeSendResp sendResp = IMLive.MBIMPduLiveLikeSendResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e(sendResp.toString());
                    // The bare response is posted after logging, without the packet's request id.
                    EventBus.getDefault().post(sendResp);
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
