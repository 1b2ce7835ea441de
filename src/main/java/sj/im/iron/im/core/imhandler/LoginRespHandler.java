/*
 * Processes a login reply. The decrypted body is parsed as an MBIMPduLoginResp and logged, and
 * after a successful parse the static loggedIn flag is set. No event is posted for this reply.
 */
package sj.im.iron.im.core.imhandler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.handler.BaseEventHandler;

import sj.im.iron.config.SPManager;
import sj.im.iron.pb.IMLogin;
import sj.im.iron.utils.AESUtils;

public class LoginRespHandler extends BaseEventHandler {
    /**
     * Static, so one value is shared by every instance of this handler and can be read elsewhere
     * as LoginRespHandler.loggedIn. It starts false.
     */
    public static boolean loggedIn = false;
    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) {
        if(null == message)Logger.e("message is null!");
        else {
            byte[] data = message.getBody();
            if(null == data)Logger.e("message ["+"mid:"+message.getModuleId()+"], ["+"cid:"+message.getCommandId()+"] has no body");
            else {
                try {
                    IMLogin.MBIMPduLoginResp resp = IMLogin.MBIMPduLoginResp.parseFrom(AESUtils.decrypt(data,SPManager.getAes()));
                    Logger.e(resp.toString());
                    // This line is reached only when decryption and parsing both succeed, and the
                    // response's fields are not checked first. A failure leaves the flag at its
                    // previous value.
                    loggedIn = true;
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
