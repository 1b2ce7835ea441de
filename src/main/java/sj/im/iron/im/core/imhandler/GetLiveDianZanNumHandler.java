/*
 * Decodes a live like-count reply. When the packet and its body are non-null, the body is
 * decrypted with the SPManager AES key, parsed as MBIMLiveLikeNumGetResp, logged and posted on the
 * default EventBus for subscribers of that type.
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

public class GetLiveDianZanNumHandler extends BaseEventHandler {


    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        IMLive.MBIMLiveLikeNumGetResp msg;
        if (message == null) {
            Logger.e("message is null!");
        } else {
            byte[] data = message.getBody();
            if (data == null) {
                Logger.e("message [mid:" + message.getModuleId() + "]," +
                        " [cid:" + message.getCommandId() + "] has no body");
            } else {
                try {
                    // Decryption comes before parsing because the body arrives encrypted. An
                    // exception from either step is printed and swallowed, and no event is posted.
                    msg = IMLive.MBIMLiveLikeNumGetResp.parseFrom(AESUtils.decrypt(data, SPManager.getAes()));
                    Logger.e("MBIMLiveLikeNumGetResp: " + msg.toString());
                    EventBus.getDefault().post(msg);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Always null, so the handler produces no reply packet.
        return null;
    }
}
