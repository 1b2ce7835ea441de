/*
 * Processes a fetched group message reply, using only the first entry of its message list. For a
 * message from another user, it increments the per-group unread count and updates the last send
 * time in MainActivity's static maps. It then stores the message through RealmManager, shows a
 * notification and posts the reply on the default EventBus. For the user's own messages, only
 * red-envelope messages are posted. Decrypt or parse failures are printed, and nothing is posted.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.NotifiManager;

public class GroupMessageGetRespHandler extends BaseEventHandler {


    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        IMMsg.MBIMPduGroupMessageGetResp msg;
        if (message == null) {
            Logger.w("message is null");
        } else {
            byte[] data = message.getBody();
            if (data == null) {
                Logger.w("message [mid:" + message.getModuleId() + "]," +
                        " [cid:" + message.getCommandId() + "] has no body");
                return null;
            }
            try {
                msg = IMMsg.MBIMPduGroupMessageGetResp.parseFrom(AESUtils.decrypt(data, SPManager.getAes()));
                Logger.e(msg.getMessageList(0).getContent());
                // Compares the sender with the stored user id. An empty message list makes
                // getMessageList(0) throw, and the generic catch swallows it, so nothing is
                // counted or posted.
                if (msg.getMessageList(0).getFrom() != SPManager.getUserId(BaseApplication.getContext())) {
                    if (msg != null && msg.getMessageListCount() >= 0) {//判断是否消息列表里面拿出最近聊天的一条记录
                        // Seeding 0 for an unseen group keeps the following get from returning
                        // null. For example, the first message for a group stores 1 and the next
                        // stores 2.
                        if (!MainActivity.unreadCountMap.containsKey(msg.getMessageList(0).getGroupId())) {
                            MainActivity.unreadCountMap.put(msg.getMessageList(0).getGroupId(), 0);
                        }
                        int unreadCount = MainActivity.unreadCountMap.get(msg.getMessageList(0).getGroupId()).intValue();
                        MainActivity.unreadCountMap.put(msg.getMessageList(0).getGroupId(), unreadCount + 1);
                        MainActivity.lastMsgTimeMap.put(msg.getMessageList(0).getGroupId(),
                                msg.getMessageList(0).getSendTime());
                        IMCommandTypes.MBIMMessageType msgType = msg.getMessageList(0).getContentType();
                        // Voice messages pass their content as the stored text; every other type
                        // passes an empty string.
                        if (msgType == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE) {
                            RealmManager.copyTextMsgToRealm(msg.getMessageList(0).getGroupId(),
                                    msg.getMessageList(0), msg.getMessageList(0).getContent());
                        } else {
                            RealmManager.copyTextMsgToRealm(msg.getMessageList(0).getGroupId(),
                                    msg.getMessageList(0), "");
                        }
                        // 发送通知，收到消息
                        NotifiManager.sendNotification(msg.getMessageList(0));
                    }
                    EventBus.getDefault().post(msg);
                } else {
                    // Own messages are dropped here unless they are red envelopes, which are still
                    // posted.
                    if (msg.getMessageList(0).getContentType()
                            .equals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE)) {
                        EventBus.getDefault().post(msg);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
