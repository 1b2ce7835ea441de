/*
 * Decodes the reply to removing a member from a group and posts the parsed
 * MBIMPduGroupMemberKickResp on the default EventBus. Unlike its sibling handlers, it does not log
 * the decoded response.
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

public class KickGroupMemberHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMGroup.MBIMPduGroupMemberKickResp kickResp = IMGroup.MBIMPduGroupMemberKickResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    // Subscribers receive the bare response object; the packet's request id is not
                    // passed on with it.
                    EventBus.getDefault().post(kickResp);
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
