/*
 * Handles the MBIMPduGroupMessageEnvelopeGetResp reply. The body is decrypted with the
 * SPManager.getAes() key, parsed, and posted on the default EventBus so subscribers get the whole
 * response.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;

public class OpenRedPagHandler extends BaseEventHandler {

    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMMsg.MBIMPduGroupMessageEnvelopeGetResp resp = IMMsg.MBIMPduGroupMessageEnvelopeGetResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    // Only the amount and balance fields are logged, joined by spaces, rather than
                    // the full response text.
                    Logger.e(resp.getAmount()+" "+resp.getBalance()+" ");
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
