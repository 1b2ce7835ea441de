/*
 * Decodes a pushed MBIMLiveStatusPush. The body is decrypted with the key from SPManager.getAes(),
 * parsed, logged, and posted on the default EventBus, where subscribers registered for that
 * protobuf type receive it.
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

public class LiveStatusPushHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            // A packet without a body is reported by its module and command ids, and no event is
            // posted.
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMLive.MBIMLiveStatusPush resp = IMLive.MBIMLiveStatusPush.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e("MBIMLiveLikePush: "+resp.toString());
                    // Posting happens after logging, so an exception thrown while logging would
                    // skip the post and land in the catch below.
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
