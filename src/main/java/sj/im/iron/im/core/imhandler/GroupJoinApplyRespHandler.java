/*
 * Handles the reply to a group join application. A non-null body is decrypted with the AES key
 * stored in SPManager, parsed as MBIMPduGroupJoinApplyResp, logged and posted on the default
 * EventBus. A missing packet or body is only logged.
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

public class GroupJoinApplyRespHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        IMGroup.MBIMPduGroupJoinApplyResp resp;

        if (message == null) {
            Logger.e("message is null!");
        } else {
            byte[] data = message.getBody();
            if (data == null) {
                Logger.e("message [mid:" + message.getModuleId() + "]," +
                        " [cid:" + message.getCommandId() + "] has no body");
            } else {
                try {
                    // Decryption runs before parsing because the body is ciphertext. If either
                    // step throws, the trace is printed and the post is skipped.
                    resp = IMGroup.MBIMPduGroupJoinApplyResp.parseFrom(AESUtils.decrypt(data, SPManager.getAes()));
                    Logger.e(resp.toString());
                    EventBus.getDefault().post(resp);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The handler returns no reply packet on any path.
        return null;
    }
}
