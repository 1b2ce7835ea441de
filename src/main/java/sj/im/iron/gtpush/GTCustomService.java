/*
 * Receives push SDK callbacks. A transmitted payload is logged and handed to NotifiManager as a
 * notification. Each new client id is saved in SPManager and, when a user id is stored, sent to
 * the server as that user's push code. The upload builds an UpdateUserInfoReq, AES-encrypts its
 * bytes, wraps them with an RSA-encrypted user-id token in a RESTBASERequestModel, and posts that
 * through ApiModule's api manager. The pid, online-state and command-result callbacks do nothing.
 */
package sj.im.iron.gtpush;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.orhanobut.logger.Logger;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.NotifiManager;
import sj.im.iron.utils.RSAUtils;

/**
 * 说明：GT 个推SDK 推送服务
 */

public class GTCustomService extends GTIntentService {


    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    //     处理透传信息
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        // The payload is decoded with the platform default charset for the log only; the message
        // object itself goes to the notification.
        Logger.e(new String(gtTransmitMessage.getPayload()));
        // 发送普通消息
        NotifiManager.sendNotification(context, gtTransmitMessage);

    }

    //     处理返回的Clientid
    @Override
    public void onReceiveClientId(Context context, String clientid) {
        //保存客户端id
        SPManager.saveUserPushId(BaseApplication.getContext(), clientid);
        Logger.v("GT个推初始化打印: -> clientid = " + clientid);

        // The push code is uploaded only when the stored user id is not -1; otherwise only the
        // local save above happens.
        if (SPManager.getUserId(this) != -1L) {

            RESTUser.UserInfo userInfo = RESTUser.UserInfo
                    .newBuilder()
                    .setUserId(SPManager.getUserId(this))
                    .setPushCode(clientid)
                    .build();

            RESTUser.UpdateUserInfoReq req = RESTUser.UpdateUserInfoReq.newBuilder()
                    .setUser(userInfo)
                    .build();

            try {
                // Uses SPManager.getAes() as the key. A failure here or in the RSA step below is
                // caught and printed, and nothing is sent.
                byte[] data = AESUtils.encrypt(req.toByteArray(), SPManager.getAes());
                // Same envelope that AesEncryptReqHandler builds, plus the "Android" client tag.
                // The token is the RSA-encrypted decimal text of the user id, so id 42 encrypts
                // the two bytes of "42".
                RESTBase.RESTBASERequestModel requestModel = RESTBase.RESTBASERequestModel
                        .newBuilder()
                        .setData(ByteString.copyFrom(data))
                        .setClientTag("Android")
                        .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                        .build();

                ApiModule.getApiManager().updateUser(requestModel.toByteArray())
                        .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                            @Override
                            public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                                if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {

                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }


}
