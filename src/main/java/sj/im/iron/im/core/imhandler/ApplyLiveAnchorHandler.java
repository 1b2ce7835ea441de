/*
 * Turns an encrypted packet into a live-apply response event. A null packet or null body is only
 * logged. Otherwise the body is decrypted with the AES key from SPManager, parsed as
 * MBIMPduLiveApplyResp and posted on the default EventBus for subscribers of that type.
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

public class ApplyLiveAnchorHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        IMLive.MBIMPduLiveApplyResp applyResp;
        if (message == null) {
            Logger.e("message is null!");
        } else {
            byte[] data = message.getBody();
            if (data == null) {
                Logger.e("message [mid:" + message.getModuleId() + "]," +
                        " [cid:" + message.getCommandId() + "] has no body");
            } else {
                try {
                    // Decryption has to come before parsing because parseFrom needs plaintext. A
                    // bad key or malformed bytes end in a catch block, and no event is posted.
                    applyResp = IMLive.MBIMPduLiveApplyResp.parseFrom(AESUtils.decrypt(data, SPManager.getAes()));
                    Logger.e(applyResp.toString());
                    EventBus.getDefault().post(applyResp);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
