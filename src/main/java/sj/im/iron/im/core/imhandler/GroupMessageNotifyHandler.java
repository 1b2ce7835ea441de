/*
 * Reacts to a new-group-message notification by requesting the message itself. The decrypted and
 * parsed MBIMPduGroupMessageNotify supplies a group id and a message id, which are sent through
 * IMCloudManager.sendGroupMessageGetReq. This handler posts no event on EventBus.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import java.util.ArrayList;
import java.util.List;

import sj.im.iron.config.SPManager;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;

public class GroupMessageNotifyHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        IMMsg.MBIMPduGroupMessageNotify msg;
        if (message == null) {
            Logger.e("message is null!");
        } else {
            byte[] data = message.getBody();
            if (data == null) {
                Logger.e("message [mid:" + message.getModuleId() + "]," +
                        " [cid:" + message.getCommandId() + "] has no body");
            } else {
                try {
                    msg = IMMsg.MBIMPduGroupMessageNotify.parseFrom(AESUtils.decrypt(data, SPManager.getAes()));
                    // The notify carries one message id, so a single-element list is built to fit
                    // the request's list parameter.
                    List<Long> msgIds = new ArrayList<>();
                    msgIds.add(msg.getMessageId());
                    IMCloudManager.sendGroupMessageGetReq(msg.getGroupId(), msgIds);
                    Logger.e(msg.toString());
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null on every path.
        return null;
    }
}
