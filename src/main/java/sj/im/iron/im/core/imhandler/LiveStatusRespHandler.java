/*
 * Handles the MBIMPduLiveStatusResp reply. The body is decrypted with the SPManager.getAes() key,
 * parsed, posted on the default EventBus, and then logged.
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

public class LiveStatusRespHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMLive.MBIMPduLiveStatusResp resp = IMLive.MBIMPduLiveStatusResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    // The bare protobuf object is posted with no request id, so any matching to a
                    // request has to use the response's contents.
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
