/*
 * Handles the reply to a group update. The body is decrypted with the SPManager.getAes() key,
 * parsed as an MBIMPduGroupUpdateResp, logged, and posted on the default EventBus as the protobuf
 * object itself.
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

public class GroupUpdateRespHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    // Decryption runs before parsing. If the body cannot be decrypted, the
                    // exception skips both parsing and posting, and the failure is only printed.
                    IMGroup.MBIMPduGroupUpdateResp resp = IMGroup.MBIMPduGroupUpdateResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e(resp.toString());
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
