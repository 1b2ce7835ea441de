/*
 * Decodes a group-search reply. The body is decrypted with the SPManager.getAes() key, parsed as
 * an MBIMPduGroupSearchResp, logged, and posted on the default EventBus for subscribers registered
 * to that type.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.utils.AESUtils;

public class GroupSearchRespHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) throws Exception {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMGroup.MBIMPduGroupSearchResp resp = IMGroup.MBIMPduGroupSearchResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e(resp.toString());
                    // The response is posted only after a successful parse; no request id
                    // accompanies it.
                    EventBus.getDefault().post(resp);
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
