/*
 * Decodes a pushed song-status sync packet and republishes it on the default EventBus as an
 * MBIMLiveRequestSongStatusSyncResp. The body is AES-decrypted with the key from
 * SPManager.getAes(), and the plaintext is then parsed as protobuf. A null message, a missing
 * body, or any decrypt or parse failure is only logged or printed, and nothing is posted.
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

/**
 * 请求直播间歌曲信息
 */
public class SyncLiveSongStatusHandler extends BaseEventHandler {
    @Override
    public ImPackageRawData handleMessage(ImPackageRawData message) throws Exception {
        if(message==null){
            Logger.e("message is null!");
        }else {
            byte[] body = message.getBody();
            if(body==null){
                Logger.e("message [mid:"+message.getModuleId()+"], [cid:"+message.getCommandId()+"] has no body");
            }else {
                try {
                    IMLive.MBIMLiveRequestSongStatusSyncResp resp=IMLive.MBIMLiveRequestSongStatusSyncResp.parseFrom(AESUtils.decrypt(body, SPManager.getAes()));
                    Logger.e(resp.toString());
                    // EventBus posts on the thread that called handleMessage. Each subscriber's
                    // thread mode decides where it receives the response.
                    EventBus.getDefault().post(resp);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns null on every path, so this message never produces a reply packet.
        return null;
    }
}
