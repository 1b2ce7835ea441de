/*
 * Decodes an MBIMLiveWatchStatusSyncResp by decrypting the body with the SPManager.getAes() key
 * and parsing it. The result is only logged: nothing is posted on the EventBus and nothing is
 * stored.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMLive;
import sj.im.iron.utils.AESUtils;

public class LiveStatusSyncHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    // The parsed response is a local variable and is discarded when the method
                    // returns.
                    IMLive.MBIMLiveWatchStatusSyncResp resp = IMLive.MBIMLiveWatchStatusSyncResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e("MBIMLiveWatchStatusSyncResp: " + resp.toString());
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
