/*
 * Handles a server push of type MBIMLiveLikePush. The body is decrypted with the
 * SPManager.getAes() key, parsed, logged with a label, and posted on the default EventBus for any
 * subscriber of that type.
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

public class LiveLikePushHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData data) {
        if(null == data) Logger.e("message is null!");
        else {
            byte[] body = data.getBody();
            if(null == body)Logger.e("message ["+"mid:"+data.getModuleId()+"], ["+"cid:"+data.getCommandId()+"] has no body");
            else {
                try {
                    IMLive.MBIMLiveLikePush resp = IMLive.MBIMLiveLikePush.parseFrom(AESUtils.decrypt(body,SPManager.getAes()));
                    Logger.e("MBIMLiveLikePush: " +resp.toString());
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
