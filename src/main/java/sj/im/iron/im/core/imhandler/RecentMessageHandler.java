/*
 * Decodes an MBIMPduMessageRecentGetResp by decrypting the body with the SPManager.getAes() key
 * and parsing it. The response is only logged, so no event is posted and the parsed data is not
 * kept.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;

public class RecentMessageHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            // A missing body is reported by its module and command ids, and nothing else happens.
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMMsg.MBIMPduMessageRecentGetResp  resp = IMMsg.MBIMPduMessageRecentGetResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e("recent message resp: "+resp.toString());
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
