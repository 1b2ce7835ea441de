/*
 * Wraps the IM cloud service in static helpers that build protobuf requests, encrypt their
 * serialized bytes and send them as raw packages tagged with a module id and a command id.
 * bindHandler registers one handler per (module, command) pair on the shared ImCloudService
 * instance. For every request sent from this class, the reply handler sits at the same module and
 * the next command id: group create goes out as 5/1 and its reply handler is on 5/2. Login is
 * encrypted with RSAUtils, and every other request with AESUtils under the key from
 * SPManager.getAes(). Send outcomes are only logged, except for chat message sends, which are also
 * posted on EventBus.
 */
package sj.im.iron.im.core;

import com.orhanobut.logger.Logger;

import iron.im.sj.imcloud.ImCloudService;
import iron.im.sj.imcloud.codec.ImPackageRawData;
import iron.im.sj.imcloud.network.OnPackageSendListener;
import iron.im.sj.imcloud.network.PackageSendRetCode;
import iron.im.sj.imcloud.util.SignUtil;

import java.security.SecureRandom;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.event.RetCodeEvent;
import sj.im.iron.im.core.imhandler.ApplyLiveAnchorHandler;
import sj.im.iron.im.core.imhandler.DanMuPushHandler;
import sj.im.iron.im.core.imhandler.DanMuSendHandler;
import sj.im.iron.im.core.imhandler.DianZanDetailHandler;
import sj.im.iron.im.core.imhandler.DianZanHandler;
import sj.im.iron.im.core.imhandler.DirectionMsgGetHandler;
import sj.im.iron.im.core.imhandler.GetLiveDianZanNumHandler;
import sj.im.iron.im.core.imhandler.GroupCreateRespHandler;
import sj.im.iron.im.core.imhandler.GroupDetailHandler;
import sj.im.iron.im.core.imhandler.GroupJoinApplyRespHandler;
import sj.im.iron.im.core.imhandler.GroupMemberMarkupSetRespHandler;
import sj.im.iron.im.core.imhandler.GroupMessageGetRespHandler;
import sj.im.iron.im.core.imhandler.GroupMessageNotifyHandler;
import sj.im.iron.im.core.imhandler.GroupMessageRecentRespHandler;
import sj.im.iron.im.core.imhandler.GroupMessageUnreadCountRespHandler;
import sj.im.iron.im.core.imhandler.GroupMsgSendRespHandler;
import sj.im.iron.im.core.imhandler.GroupQuitHandler;
import sj.im.iron.im.core.imhandler.GroupSearchRespHandler;
import sj.im.iron.im.core.imhandler.GroupUnReadMsgHandler;
import sj.im.iron.im.core.imhandler.GroupUpdateRespHandler;
import sj.im.iron.im.core.imhandler.KickGroupMemberHandler;
import sj.im.iron.im.core.imhandler.LiveLikePushHandler;
import sj.im.iron.im.core.imhandler.LiveStatusPushHandler;
import sj.im.iron.im.core.imhandler.LiveStatusRespHandler;
import sj.im.iron.im.core.imhandler.LiveStatusSyncHandler;
import sj.im.iron.im.core.imhandler.LoginRespHandler;
import sj.im.iron.im.core.imhandler.OpenRedPagHandler;
import sj.im.iron.im.core.imhandler.QueryLiveSongStatusHandler;
import sj.im.iron.im.core.imhandler.RecentMessageHandler;
import sj.im.iron.im.core.imhandler.RedPagDetailHandler;
import sj.im.iron.im.core.imhandler.SendLiveDianZanHandler;
import sj.im.iron.im.core.imhandler.SyncLiveSongPushHandler;
import sj.im.iron.im.core.imhandler.SyncLiveSongStatusHandler;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.IMLive;
import sj.im.iron.pb.IMLogin;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.RSAUtils;

/**
 * Holds only static members and no per-call state. Every method except sendLogin reaches the
 * network through the shared service field.
 */
public class IMCloudManager {

    /**
     * Fetched once, when the class is first initialised. bindHandler registers on this instance,
     * and every send helper except sendLogin sends through it.
     */
    private static ImCloudService service = ImCloudService.getInstance();

    /**
     * Process-wide generator used only by generateNonce. A SecureRandom is used because each nonce
     * feeds the login signature, and its draws are meant to be unpredictable.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * Length of the nonce in characters. The nonce holds only decimal digits, so 29 characters
     * allow 10^29 distinct values.
     */
    private static final int NONCE_LENGTH = 29;

    /**
     * Builds a new numeric string on every call; nothing is cached. Two logins get the same nonce
     * only if all 29 random draws happen to repeat.
     */
    private static String generateNonce() {
        StringBuilder sb = new StringBuilder(NONCE_LENGTH);
        for (int i = 0; i < NONCE_LENGTH; i++) {
            // nextInt(10) returns 0..9, and adding that to '0' gives the matching digit character,
            // so a draw of 7 appends '7'. Leading zeros are kept, so the result is always exactly
            // NONCE_LENGTH characters long.
            sb.append((char) ('0' + NONCE_RANDOM.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * Returns the same instance that bindHandler registers handlers on and that the send helpers
     * use.
     */
    public static ImCloudService getService() {
        return service;
    }

    /**
     * Registers the response/push handlers by (module id, command id).
     */
    public static void bindHandler() {

        // Each (module, command) pair appears once in this method. Run it before sending requests
        // if their replies are to reach these handlers.
        LoginRespHandler loginRespHandler = new LoginRespHandler();

        // Reply to sendLogin, which sends on 2/1.
        service.registeHandler(2, 2, loginRespHandler);
        // No method in this class sends on 6/7, so this handler receives packets that this class
        // never requests.
        service.registeHandler(6, 8, new RecentMessageHandler());
        // Reply to sendGroupCreateReq, which sends on 5/1.
        service.registeHandler(5,
                2, new GroupCreateRespHandler());
        // Reply to sendGroupSearchReq, which sends on 5/51.
        service.registeHandler(5,
                52, new GroupSearchRespHandler());
        // Reply to sendGroupDetailInfoReq, which sends on 5/5.
        service.registeHandler(5,
                6, new GroupDetailHandler());
        // Reply to sendGroupJoinApplyReq, which sends on 5/7.
        service.registeHandler(5,
                8, new GroupJoinApplyRespHandler());
        // Reply to sendGroupMessageUnreadCountReq, which sends on 6/33.
        service.registeHandler(6,
                34, new GroupMessageUnreadCountRespHandler());
        // Reply to sendGroupMsgSendReq, which sends on 6/11. This is separate from the EventBus
        // post that method makes when the package send completes.
        service.registeHandler(6,
                12, new GroupMsgSendRespHandler());
        // Unlike its neighbours, 6/13 is not the reply to any request sent from this class; 6/12
        // is already taken by the message-send reply.
        service.registeHandler(6,
                13, new GroupMessageNotifyHandler());
        // Reply to sendGroupMessageGetReq, which sends on 6/15.
        service.registeHandler(6, 16, new GroupMessageGetRespHandler());
        // Reply to sendGroupMessageRecentReq, which sends on 6/17.
        service.registeHandler(6, 18, new GroupMessageRecentRespHandler());
        // Reply to sendGroupMsgDirectionReq, which sends on 6/19.
        service.registeHandler(6, 20, new DirectionMsgGetHandler());

        // Reply to getLiveStatus, which sends on 9/5.
        service.registeHandler(9, 6, new LiveStatusRespHandler());
        // Reply to applyLiveAnchor, which sends on 9/1.
        service.registeHandler(9, 2, new ApplyLiveAnchorHandler());

        // Reply to sendGetGroupUnReadMsgContent, which sends on 6/45.
        service.registeHandler(6,
                46, new GroupUnReadMsgHandler());

        // Reply to getSnRedPagDetail, which sends on 6/43.
        service.registeHandler(6,
                44, new RedPagDetailHandler());
        // Reply to openRedPag, which sends on 6/35.
        service.registeHandler(6,
                36, new OpenRedPagHandler());
        // Reply to getDianZan, which sends on 6/51.
        service.registeHandler(6,
                52, new DianZanDetailHandler());
        // Reply to dianZan, which sends on 6/37.
        service.registeHandler(6,
                38, new DianZanHandler());

        // Reply to quitGroupReq, which sends on 5/15.
        service.registeHandler(5,
                16, new GroupQuitHandler());

        // Reply to kickUserReq, which sends on 5/47.
        service.registeHandler(5,
                48, new KickGroupMemberHandler());

        // Reply to sendLiveDianZan, which sends on 9/29.
        service.registeHandler(9,
                30, new SendLiveDianZanHandler());

        // Reply to getLiveLikeNum, which sends on 9/13.
        service.registeHandler(9,
                14, new GetLiveDianZanNumHandler());

        // No method here sends on 9/30 expecting this pair, so this handler receives packets that
        // no call in this class requests.
        service.registeHandler(9,
                31, new LiveLikePushHandler());

        // Reply to sendGroupUpdateReq, which sends on 5/19.
        service.registeHandler(5,
                20, new GroupUpdateRespHandler());

        // Reply to sendMarkupName, which sends on 5/43.
        service.registeHandler(5,
                44, new GroupMemberMarkupSetRespHandler());

        // Pairs with no sender in this class; danmaku sent by sendDanmu gets its reply on 9/10,
        // not here.
        service.registeHandler(9,
                11, new DanMuPushHandler());

        // Reply to sendDanmu, which sends on 9/9.
        service.registeHandler(9,
                10, new DanMuSendHandler());

        // Reply to sendSyncLive, which sends on 9/15.
        service.registeHandler(9,
                16, new LiveStatusSyncHandler());

        // Reply to syncLiveSongStatus, which sends on 9/25.
        service.registeHandler(9,
                26, new SyncLiveSongStatusHandler());

        // No method in this class sends on 9/22, so packets on 9/23 arrive without a request from
        // here.
        service.registeHandler(9,
                23, new SyncLiveSongPushHandler());

        // Reply to queryLiveSongStatus, which sends on 9/27.
        service.registeHandler(9,
                28, new QueryLiveSongStatusHandler());

        // 9/7 follows the live-status reply on 9/6, but no method here sends on it; it receives
        // live-status packets that getLiveStatus did not ask for.
        service.registeHandler(9,
                7, new LiveStatusPushHandler());


    }


    /**
     * Logs in as user_id using a fresh nonce and the current time in milliseconds. The listener
     * only logs whether the package went out; the server's answer is handled by the 2/2 handler.
     */
    public static void sendLogin(int user_id) {

        // A new nonce per call. The same value is placed in the request's noce field, so the
        // request carries exactly the nonce that went into the signature.
        String noce = generateNonce();
        long timestamp = System.currentTimeMillis();
        String app_secret = "APP_SECRET_PLACEHOLDER";

        // The signature covers user_id, app_secret, the nonce and the timestamp. All of these
        // except app_secret are copied into the request below, so they must be the very values
        // used here.
        String signature = SignUtil.getInstance().getSignature(user_id, app_secret, noce, timestamp);

        // App version, client type, device id and online state are the same for every login from
        // this client; only the user id, nonce, timestamp and signature vary per call.
        IMLogin.MBIMPduLoginReq req = IMLogin.MBIMPduLoginReq.newBuilder().setUserId(user_id)
                .setAppVersion("android-0.0.1")
                .setClientType(IMCommandTypes.MBIMClientType.MBIM_CLIENT_TYPE_ANDROID)
                .setDeviceId("android test client")
                .setNoce(noce)
                .setOnlineState(IMCommandTypes.MBIMUserOnlineState.MBIM_USER_ONLINE_STATE_ONLINE)
                .setSignature(signature)
                .setTimestamp(timestamp).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            // Login is the one request encrypted with RSAUtils; every other request in this class
            // uses AESUtils with the key from SPManager.getAes().
            request.setBody(RSAUtils.encrypt(req.toByteArray()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gets the service through getInstance() instead of the shared field, then sends on module
        // 2, command 1.
        ImCloudService.getInstance().sendPackage(2,
                1, request, new OnPackageSendListener() {
                    @Override
                    public void onSend(PackageSendRetCode code) {
                        Logger.e("send login result: " + code);
                    }
                });
    }

    /**
     * Asks for unread counts for every group id in the list. addAllGroupIdList adds the list
     * whole, so an empty list sends a request with no ids, and a null list throws from the builder
     * before the try block is reached.
     */
    public static void sendGroupMessageUnreadCountReq(List groupIdList) {
        IMMsg.MBIMPduGroupMessageUnreadCountReq msg = IMMsg.MBIMPduGroupMessageUnreadCountReq.newBuilder()
                .addAllGroupIdList(groupIdList).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            // Serialize, then AES-encrypt under the SPManager key. If encryption throws, control
            // jumps to the catch and sendPackage is skipped, so nothing goes out. Every AES sender
            // below follows this order.
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    33,
                    request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send GroupMessageUnreadCountReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a group of the given type and price. Protobuf builder setters reject null, so a null
     * name, desc or icon throws here, outside the try, and reaches the caller.
     */
    public static void sendGroupCreateReq(String groupName, String desc, int price, String icon,
                                          IMCommandTypes.MBIMGroupType mbimGroupType) {
        IMGroup.MBIMPduGroupCreateReq msg = IMGroup.MBIMPduGroupCreateReq.newBuilder().setName(groupName).
                setDesc(desc).setPrice(price).setIcon(icon).setGroupType(mbimGroupType).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    1,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.i("send groupCreateReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies to join groupId; the outcome arrives on the 5/8 handler.
     */
    public static void sendGroupJoinApplyReq(long groupId) {
        IMGroup.MBIMPduGroupJoinApplyReq msg = IMGroup.MBIMPduGroupJoinApplyReq.newBuilder().setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    7,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupJoinApplyReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the full details of one group; the answer arrives on 5/6.
     */
    public static void sendGroupDetailInfoReq(long groupId) {
        IMGroup.MBIMPduGroupDetailInfoReq msg = IMGroup.MBIMPduGroupDetailInfoReq.newBuilder().setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    5,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupDetailInfoReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks a group up by its code rather than its numeric id; results arrive on 5/52.
     */
    public static void sendGroupSearchReq(String groupCode) {
        IMGroup.MBIMPduGroupSearchReq msg = IMGroup.MBIMPduGroupSearchReq.newBuilder().setGroupCode(groupCode).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    51,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupSearchReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            // Unlike the other senders, which print the stack trace, failures here go to Logger
            // with the exception attached.
            Logger.e(e.getMessage(), e);
        }
    }

    /**
     * Sends one chat message into a group. The content and the local sign come from chatBean, the
     * message type from the caller, and the sender id from SPManager for the application context.
     */
    public static void sendGroupMsgSendReq(long groupId, IMCommandTypes.MBIMMessageType mbimMessageType, ChatBean chatBean) {
        // The chatBean's localSign is used as the message sendTime and also, below, as the package
        // request id, so a single value marks this message in both the body and the package.
        IMMsg.MBIMPduGroupMessageSendReq msg = IMMsg.MBIMPduGroupMessageSendReq.newBuilder().
                setContent(chatBean.realmGet$content()).
                setContentType(mbimMessageType).setGroupId(groupId).
                setFrom(SPManager.getUserId(BaseApplication.getContext())).
                setSendTime(chatBean.realmGet$localSign()).build();
        ImPackageRawData request = new ImPackageRawData();
        // Set on the package itself before encryption, so the request id is kept outside the
        // encrypted body.
        request.setRequestId(chatBean.realmGet$localSign());
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    11,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupMessageSendReq result: " + code);
                            // Posts the send code together with the same chatBean instance, so
                            // subscribers can tell which local message the code belongs to. This
                            // happens in addition to the server's reply on 6/12.
                            EventBus.getDefault().post(new RetCodeEvent(code, chatBean));
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches specific messages of a group by their ids. As with the unread-count request, the id
     * list is added whole, and an empty list sends no ids.
     */
    public static void sendGroupMessageGetReq(long groupId, List messageIdList) {
        IMMsg.MBIMPduGroupMessageGetReq msg = IMMsg.MBIMPduGroupMessageGetReq.newBuilder()
                .addAllMessageIdList(messageIdList).setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    15,
                    request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupMessageGetReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks for the most recent count messages of groupId; the reply arrives on 6/18.
     */
    public static void sendGroupMessageRecentReq(long groupId, int count) {
        IMMsg.MBIMPduGroupMessageRecentReq msg = IMMsg.MBIMPduGroupMessageRecentReq.newBuilder()
                .setCount(count).setGroupId(groupId).build();

        ImPackageRawData request = new ImPackageRawData();

        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    17, request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupMessageRecentReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Requests recvCount messages next to msgId in groupId, on the side given by direction; the
     * reply arrives on 6/20.
     */
    public static void sendGroupMsgDirectionReq(long groupId, long msgId, int recvCount, IMCommandTypes.MBIMMessageDirection
            direction) {

        IMMsg.MBIMPduGroupMessageDirectionReq msg = IMMsg.MBIMPduGroupMessageDirectionReq.newBuilder()
                .setCount(recvCount)
                .setDirection(direction)
                .setGroupId(groupId)
                .setMessageId(msgId).build();

        ImPackageRawData request = new ImPackageRawData();

        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    19, request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduGroupMessageDirectionReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the live status of a group; the reply is handled on 9/6.
     */
    public static void getLiveStatus(long groupId) {
        IMLive.MBIMPduLiveStatusReq msg = IMLive.MBIMPduLiveStatusReq.newBuilder().setGroupId(groupId).build();

        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    5, request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduLiveStatusReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * roomId is sent as the stream id, and type is sent as a raw enum number through
     * setStatusValue, so any int passes the builder without a check.
     */
    public static void applyLiveAnchor(long groupId, String roomId, int type) {
        IMLive.MBIMPduLiveApplyReq msg = IMLive.MBIMPduLiveApplyReq.newBuilder().setGroupId(groupId)
                .setStreamId(roomId).setStatusValue(type).build();

        ImPackageRawData requst = new ImPackageRawData();
        try {
            requst.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    1,
                    requst,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send MBIMPduLiveApplyReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the unread message contents of one group; the reply arrives on 6/46.
     */
    public static void sendGetGroupUnReadMsgContent(long groupId) {

        IMMsg.MBIMPduGroupMessageUnreadMsgReq msg = IMMsg.MBIMPduGroupMessageUnreadMsgReq.newBuilder().setGroupId(groupId).build();

        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    45,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMPduGroupMessageUnreadMsgReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks up a red envelope's result by its serial string sn; the reply arrives on 6/44.
     */
    public static void getSnRedPagDetail(String sn) {

        IMMsg.MBIMPduRedEnvelopeResultGetReq msg = IMMsg.MBIMPduRedEnvelopeResultGetReq.newBuilder().setSn(sn).build();

        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    43,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMPduRedEnvelopeResultGetReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the red envelope identified by sn; the outcome arrives on 6/36.
     */
    public static void openRedPag(String sn) {

        IMMsg.MBIMPduGroupMessageEnvelopeGetReq msg = IMMsg.MBIMPduGroupMessageEnvelopeGetReq.newBuilder().setSn(sn).build();

        ImPackageRawData request = new ImPackageRawData();

        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    35,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMPduGroupMessageEnvelopeGetReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches who liked message msgId; only the message id is sent, with no group id. The reply
     * arrives on 6/52.
     */
    public static void getDianZan(long msgId) {
        IMMsg.MBIMPduGroupMessageLikeDetailsReq msg = IMMsg.MBIMPduGroupMessageLikeDetailsReq.newBuilder().setMsgId(msgId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    51,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMPduGroupMessageLikeDetailsReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Likes message msgId in groupId; the result arrives on 6/38.
     */
    public static void dianZan(long groupId, long msgId) {
        IMMsg.MBIMGroupMessageLikeReq msg = IMMsg.MBIMGroupMessageLikeReq.newBuilder().setMsgId(msgId).setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(msg.toByteArray(), SPManager.getAes()));
            service.sendPackage(6,
                    37,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMGroupMessageLikeReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves groupId; the server's reply is routed to the 5/16 handler.
     */
    public static void quitGroupReq(long groupId) {

        IMGroup.MBIMPduGroupQuitReq groupQuitReq = IMGroup.MBIMPduGroupQuitReq.newBuilder().setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(groupQuitReq.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    15,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send quitGroupReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes memberId from groupId; the reply arrives on 5/48.
     */
    public static void kickUserReq(long groupId, long memberId) {
        IMGroup.MBIMPduGroupMemberKickReq groupMemberKickReq = IMGroup.MBIMPduGroupMemberKickReq.newBuilder()
                .setGroupId(groupId)
                .setMemberId(memberId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(groupMemberKickReq.toByteArray(), SPManager.getAes()));

            service.sendPackage(5,
                    47,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("send kickUserReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * memberId is sent as the request's user id, so the count returned on 9/14 is for that member
     * in that group.
     */
    public static void getLiveLikeNum(long groupId, long memberId) {
        IMLive.MBIMLiveLikeNumGetReq reqMsg = IMLive.MBIMLiveLikeNumGetReq.newBuilder().setUserId(memberId).setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(reqMsg.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    13,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMLiveLikeNumGetReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends danmaku text into a group's live stream; the reply arrives on 9/10.
     */
    public static void sendDanmu(long groupId, String danmuStr) {
        IMLive.MBIMPduLiveDanmakuSendReq reqMsg = IMLive.MBIMPduLiveDanmakuSendReq.newBuilder().setContent(danmuStr).setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(reqMsg.toByteArray(), SPManager.getAes()));

            service.sendPackage(9,
                    9,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMPduLiveDanmakuSendReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the given watch-status change for a group's live stream; the reply arrives on 9/16.
     */
    public static void sendSyncLive(long groupId, IMCommandTypes.MBIMLiveWatchStatusSyncType statusSyncType) {

        IMLive.MBIMLiveWatchStatusSyncReq watchStatusSyncReq = IMLive.MBIMLiveWatchStatusSyncReq.newBuilder()
                .setGroupId(groupId).setStatusType(statusSyncType).build();

        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(watchStatusSyncReq.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    15,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMLiveWatchStatusSyncReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * userId is placed in the like-user-id field, so the like is attributed to that user; the
     * reply arrives on 9/30.
     */
    public static void sendLiveDianZan(long groupId, long userId) {
        IMLive.MBIMPduLiveLikeSendReq reqMsg =
                IMLive.MBIMPduLiveLikeSendReq.newBuilder().setLikeUserId(userId).setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(reqMsg.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    29,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("sendGetGroupUnReadMsgContent result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports that song songId in groupId has moved to status; the reply arrives on 9/26.
     */
    public static void syncLiveSongStatus(long groupId, long songId, IMCommandTypes.MBIMLiveRequestSongStatus status) {
        IMLive.MBIMLiveRequestSongStatusSyncReq songReq =
                IMLive.MBIMLiveRequestSongStatusSyncReq.newBuilder().setGroupId(groupId)
                        .setSongId(songId).setStatus(status).build();
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(songReq.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    25,
                    request,
                    new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMLiveRequestSongStatusSyncReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The caller builds the whole update request, so this method only encrypts and sends it on
     * 5/19.
     */
    public static void sendGroupUpdateReq(IMGroup.MBIMPduGroupUpdateReq groupUpdateReq) {
        ImPackageRawData request = new ImPackageRawData();
        try {
            request.setBody(AESUtils.encrypt(groupUpdateReq.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    19,
                    request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("sendGroupUpdateReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the markup name that groupId shows for member userId; the reply arrives on 5/44.
     */
    public static void sendMarkupName(long groupId, long userId, String markupname) {
        IMGroup.MBIMPduGroupMemberMarkupSetReq groupMemberMarkupSetReq = IMGroup.MBIMPduGroupMemberMarkupSetReq
                .newBuilder().setGroupId(groupId).setMemberId(userId).setMarkupName(markupname).build();
        ImPackageRawData request = new ImPackageRawData();

        try {
            request.setBody(AESUtils.encrypt(groupMemberMarkupSetReq.toByteArray(), SPManager.getAes()));
            service.sendPackage(5,
                    43,
                    request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("sendMarkupName result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for a group's current song-request status; the answer arrives on 9/28.
     */
    public static void queryLiveSongStatus(long groupId) {
        IMLive.MBIMLiveGetRequestSongStatusReq songStatusReq = IMLive.MBIMLiveGetRequestSongStatusReq.newBuilder().setGroupId(groupId).build();
        ImPackageRawData request = new ImPackageRawData();

        try {
            request.setBody(AESUtils.encrypt(songStatusReq.toByteArray(), SPManager.getAes()));
            service.sendPackage(9,
                    27,
                    request, new OnPackageSendListener() {
                        @Override
                        public void onSend(PackageSendRetCode code) {
                            Logger.e("MBIMLiveGetRequestSongStatusReq result: " + code);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
