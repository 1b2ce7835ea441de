/*
 * Handles a pushed MBIMLiveRequestSongStatusPush. The body is decrypted with the key from
 * SPManager.getAes(), parsed, logged, and posted on the default EventBus so subscribers of that
 * type can react to it.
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

public class SyncLiveSongPushHandler extends BaseEventHandler {
    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) throws Exception {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            // A packet without a body is reported by its module and command ids, and no push is
            // posted.
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMLive.MBIMLiveRequestSongStatusPush push = IMLive.MBIMLiveRequestSongStatusPush.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e(push.toString());
                    // The push is posted only after decryption and parsing succeed. Any failure
                    // before this point goes to the catch blocks and is only printed.
                    EventBus.getDefault().post(push);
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
