// Stand-in for the IM server's command logic (the real server can't be had here): answers every
// (module, command) IMCloudManager sends from in-memory state shared with the REST stand-in (Users,
// Groups): groups (module 5), group messages with per-member read positions, red envelopes and paid
// likes (module 6), and live rooms (module 9), with the result codes the app checks, and pushes
// (6,13), (9,7), (9,11), (9,23), (9,31) to the other members' connections.
package sj.im.iron.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.IMLive;
import sj.im.iron.pb.IMMsg;

public final class ImCommands {

    /** result codes the app checks (IMErrorCode) */
    static final int OK = 0;
    static final int BALANCE_NOT_ENOUGH = 262150;
    static final int GROUP_ALREADY_IN = 393233;
    static final int GROUP_JOIN_FAILED = 393234;
    static final int GROUP_APPLY_FAILED = 393235;
    static final int MSG_SEND_FAILED = 458758;

    /** a like costs 1 毛 ("每次点赞消费1毛") */
    static final long LIKE_FEE = 10;
    /** red envelopes hold at most 200 yuan (the app's own limit) */
    static final long MAX_ENVELOPE = 20000;
    /** unopened group envelope shares go back to the sender after a day */
    static final long ENVELOPE_LIFETIME = 24L * 3600 * 1000;
    /** streams a live room holds (the app refuses the 9th) */
    static final int MAX_PUBLISHERS = 8;

    private static final int TYPE_GROUP_ENVELOPE = 1;
    private static final int TYPE_PRIVATE_ENVELOPE = 2;
    private static final int LIVE_NONE = 0;
    private static final int LIVE_ON = 1;
    private static final int LIVE_ENDED = 2;
    private static final int APPLY_GRANTED = 0;
    private static final int APPLY_REFUSED = 1;
    private static final int APPLY_STOP = 2;

    private static final Gson GSON = new Gson();
    private static final Object LOCK = new Object();

    static final class Msg {
        final long id;
        final long groupId;
        final long from;
        final int type;
        final String content;
        final long sendTime;
        /** users given this message one by one (6,15/6,19), beside their read position */
        final Set<Long> deliveredTo = new HashSet<>();

        Msg(long id, long groupId, long from, int type, String content, long sendTime) {
            this.id = id;
            this.groupId = groupId;
            this.from = from;
            this.type = type;
            this.content = content;
            this.sendTime = sendTime;
        }

        IMBase.MBIMGroupMessage proto() {
            return IMBase.MBIMGroupMessage.newBuilder()
                    .setId(id)
                    .setGroupId(groupId)
                    .setFrom(from)
                    .setContentTypeValue(type)
                    .setContent(content)
                    .setSendTime(sendTime)
                    .setStatusValue(OK)
                    .build();
        }
    }

    static final class Envelope {
        final String sn;
        final long groupId;
        final long sender;
        final int type;
        final long sendTime;
        /** the shares in fen, handed out in order */
        final long[] shares;
        /** receiver → amount, in the order received */
        final Map<Long, Long> received = new LinkedHashMap<>();
        final Map<Long, Long> receiveTime = new HashMap<>();
        boolean returned;

        Envelope(String sn, long groupId, long sender, int type, long[] shares) {
            this.sn = sn;
            this.groupId = groupId;
            this.sender = sender;
            this.type = type;
            this.shares = shares;
            this.sendTime = System.currentTimeMillis();
        }
    }

    static final class Song {
        long singer;
        long songId;
        String name = "";
        String artist = "";
        String lrcUrl = "";
        String streamId = "";
        long startTime;
    }

    static final class Live {
        int status = LIVE_NONE;
        long anchor;
        final Set<Long> publishers = new HashSet<>();
        final Set<Long> watchers = new HashSet<>();
        /** user on stream → likes received in this session */
        final Map<Long, Integer> likes = new HashMap<>();
        final Map<Long, Set<Long>> likedBy = new HashMap<>();
        Song song;
    }

    private static final class Push {
        final long userId;
        final int module;
        final int command;
        final MessageLite body;

        Push(long userId, int module, int command, MessageLite body) {
            this.userId = userId;
            this.module = module;
            this.command = command;
            this.body = body;
        }
    }

    private static long nextMsgId = 1;
    private static final Map<Long, List<Msg>> MESSAGES = new HashMap<>();
    private static final Map<Long, Msg> MSG_BY_ID = new HashMap<>();
    private static final Map<String, Envelope> ENVELOPES = new HashMap<>();
    /** message id → liker → likes */
    private static final Map<Long, Map<Long, Integer>> LIKES = new HashMap<>();
    private static final Map<Long, Live> LIVES = new HashMap<>();

    private ImCommands() {
    }

    /** Answers one decrypted request of the logged-in user on conn, then sends the pushes it made. */
    static void handle(ImServer.Conn conn, int module, int command, long requestId, byte[] body) throws Exception {
        long me = conn.userId;
        List<Push> pushes = new ArrayList<>();
        MessageLite reply;
        Long replyRequestId = null;
        synchronized (LOCK) {
            switch ((module << 16) | command) {
                case (5 << 16) | 1:
                    reply = createGroup(me, IMGroup.MBIMPduGroupCreateReq.parseFrom(body));
                    break;
                case (5 << 16) | 5:
                    reply = groupDetail(IMGroup.MBIMPduGroupDetailInfoReq.parseFrom(body));
                    break;
                case (5 << 16) | 7:
                    reply = joinGroup(me, IMGroup.MBIMPduGroupJoinApplyReq.parseFrom(body));
                    break;
                case (5 << 16) | 15:
                    reply = quitGroup(me, IMGroup.MBIMPduGroupQuitReq.parseFrom(body), pushes);
                    break;
                case (5 << 16) | 19:
                    reply = updateGroup(me, IMGroup.MBIMPduGroupUpdateReq.parseFrom(body));
                    break;
                case (5 << 16) | 43:
                    reply = markup(me, IMGroup.MBIMPduGroupMemberMarkupSetReq.parseFrom(body));
                    break;
                case (5 << 16) | 47:
                    reply = kick(me, IMGroup.MBIMPduGroupMemberKickReq.parseFrom(body), pushes);
                    break;
                case (5 << 16) | 51:
                    reply = searchGroup(IMGroup.MBIMPduGroupSearchReq.parseFrom(body));
                    break;
                case (6 << 16) | 11:
                    replyRequestId = requestId;
                    reply = sendMessage(me, IMMsg.MBIMPduGroupMessageSendReq.parseFrom(body), pushes);
                    break;
                case (6 << 16) | 15:
                    reply = getMessages(me, IMMsg.MBIMPduGroupMessageGetReq.parseFrom(body));
                    break;
                case (6 << 16) | 17:
                    reply = recentMessages(me, IMMsg.MBIMPduGroupMessageRecentReq.parseFrom(body));
                    break;
                case (6 << 16) | 19:
                    reply = directionMessages(me, IMMsg.MBIMPduGroupMessageDirectionReq.parseFrom(body));
                    break;
                case (6 << 16) | 33:
                    reply = unreadCounts(me, IMMsg.MBIMPduGroupMessageUnreadCountReq.parseFrom(body));
                    break;
                case (6 << 16) | 35:
                    reply = openEnvelope(me, IMMsg.MBIMPduGroupMessageEnvelopeGetReq.parseFrom(body));
                    break;
                case (6 << 16) | 37:
                    reply = like(me, IMMsg.MBIMGroupMessageLikeReq.parseFrom(body));
                    break;
                case (6 << 16) | 43:
                    reply = envelopeResult(me, IMMsg.MBIMPduRedEnvelopeResultGetReq.parseFrom(body));
                    break;
                case (6 << 16) | 45:
                    reply = unreadMessages(me, IMMsg.MBIMPduGroupMessageUnreadMsgReq.parseFrom(body));
                    break;
                case (6 << 16) | 51:
                    reply = likeDetails(me, IMMsg.MBIMPduGroupMessageLikeDetailsReq.parseFrom(body));
                    break;
                case (9 << 16) | 1:
                    reply = liveApply(me, IMLive.MBIMPduLiveApplyReq.parseFrom(body), pushes);
                    break;
                case (9 << 16) | 5:
                    reply = liveStatus(IMLive.MBIMPduLiveStatusReq.parseFrom(body));
                    break;
                case (9 << 16) | 9:
                    reply = danmaku(me, IMLive.MBIMPduLiveDanmakuSendReq.parseFrom(body), pushes);
                    break;
                case (9 << 16) | 13:
                    reply = liveLikeNum(me, IMLive.MBIMLiveLikeNumGetReq.parseFrom(body));
                    break;
                case (9 << 16) | 15:
                    reply = watchSync(me, IMLive.MBIMLiveWatchStatusSyncReq.parseFrom(body), pushes);
                    break;
                case (9 << 16) | 25:
                    reply = songSync(me, IMLive.MBIMLiveRequestSongStatusSyncReq.parseFrom(body), pushes);
                    break;
                case (9 << 16) | 27:
                    reply = songStatus(IMLive.MBIMLiveGetRequestSongStatusReq.parseFrom(body));
                    break;
                case (9 << 16) | 29:
                    reply = liveLike(me, IMLive.MBIMPduLiveLikeSendReq.parseFrom(body), pushes);
                    break;
                default:
                    System.out.println("[stub] IM: no command (" + module + "," + command + "), dropped");
                    return;
            }
        }
        conn.send(module, command + 1, replyRequestId, reply);
        send(pushes);
    }

    /** A user's last connection closed: an anchor's live ends, others leave the rooms. */
    static void offline(long userId) {
        List<Push> pushes = new ArrayList<>();
        synchronized (LOCK) {
            for (Map.Entry<Long, Live> e : LIVES.entrySet()) {
                leaveLive(e.getKey(), e.getValue(), userId, pushes);
            }
        }
        send(pushes);
    }

    /**
     * Posts a group activity notice (contentType DYNAMIC, {to, text} as the app's AiteMsg) from
     * fromUserId, as the backend's operators would, and notifies the other members. Returns the
     * message id, or 0 when the group does not exist.
     */
    public static long postDynamic(long groupId, long fromUserId, String text) {
        List<Push> pushes = new ArrayList<>();
        Msg msg;
        synchronized (LOCK) {
            Groups.Group g = Groups.byId(groupId);
            if (g == null) {
                return 0;
            }
            JsonObject o = new JsonObject();
            o.addProperty("to", 0);
            o.addProperty("text", text);
            msg = store(g, fromUserId, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC_VALUE, GSON.toJson(o), 0);
            notifyOthers(g, msg, pushes);
        }
        send(pushes);
        return msg.id;
    }

    private static void send(List<Push> pushes) {
        for (Push p : pushes) {
            ImServer.push(p.userId, p.module, p.command, p.body);
        }
    }

    /** pushes body to every member of g but me */
    private static void toOthers(Groups.Group g, long me, int module, int command, MessageLite body, List<Push> pushes) {
        for (Long id : g.memberIds()) {
            if (id != me) {
                pushes.add(new Push(id, module, command, body));
            }
        }
    }

    // ---- groups (module 5) ---------------------------------------------------------------------

    private static IMBase.MBIMGroupSimpleInfo simple(Groups.Group g) {
        return IMBase.MBIMGroupSimpleInfo.newBuilder()
                .setGroupId(g.id)
                .setName(g.name)
                .setCode(g.code)
                .setIcon(g.icon)
                .setDesc(g.intro)
                .setNotice(g.notice)
                .setPrice(g.fee)
                .setInvitationCard(g.invitationCard ? 1 : 0)
                .build();
    }

    /** the nickname in the group, or the user's name when none is set */
    private static String nickname(Groups.Member m) {
        if (!m.nickname.isEmpty()) {
            return m.nickname;
        }
        Users.User u = Users.byId(m.userId);
        return u == null || u.name == null ? "" : u.name;
    }

    private static MessageLite createGroup(long me, IMGroup.MBIMPduGroupCreateReq req) {
        Groups.Group g = Groups.create(me, req.getName());
        g.intro = req.getDesc();
        g.fee = Math.max(0, req.getPrice());
        // the create request's icon is the Qiniu URL, the update's a bare key: both stored as URL
        g.icon = QiniuStore.url(req.getIcon());
        return IMGroup.MBIMPduGroupCreateResp.newBuilder().setGroupInfo(simple(g)).build();
    }

    private static MessageLite groupDetail(IMGroup.MBIMPduGroupDetailInfoReq req) {
        Groups.Group g = Groups.byId(req.getGroupId());
        if (g == null) {
            return IMGroup.MBIMPduGroupDetailInfoResp.getDefaultInstance();
        }
        IMBase.MBIMGroupDetailInfo.Builder detail = IMBase.MBIMGroupDetailInfo.newBuilder().setSimpleInfo(simple(g));
        for (Groups.Member m : g.memberList()) {
            Users.User u = Users.byId(m.userId);
            detail.addGroupMemberList(IMBase.MBIMGroupMember.newBuilder()
                    .setUserId(m.userId)
                    .setGroupId(g.id)
                    .setAvatar(u == null || u.avatar == null ? "" : u.avatar)
                    .setMarkupName(nickname(m))
                    .setRoleValue(m.role)
                    .setStatus(0)
                    .setSexValue(u == null ? 0 : u.sex)
                    .setJoinTime(m.joinTime));
        }
        return IMGroup.MBIMPduGroupDetailInfoResp.newBuilder().setGroupDetailInfo(detail).build();
    }

    /** 0 joined (the fee charged, the owner credited); 393233 already in; 393234 fee not paid; 393235 no group */
    private static MessageLite joinGroup(long me, IMGroup.MBIMPduGroupJoinApplyReq req) {
        Groups.Group g = Groups.byId(req.getGroupId());
        int code;
        if (g == null) {
            code = GROUP_APPLY_FAILED;
        } else if (g.isMember(me)) {
            code = GROUP_ALREADY_IN;
        } else if (g.fee > 0 && !Users.charge(me, g.fee)) {
            code = GROUP_JOIN_FAILED;
        } else {
            if (g.fee > 0) {
                Users.credit(g.ownerId, g.fee);
            }
            g.addMember(me, Groups.ROLE_MEMBER).readMsgId = lastId(g.id);
            code = OK;
        }
        return IMGroup.MBIMPduGroupJoinApplyResp.newBuilder().setResultCode(code).build();
    }

    /** The owner dissolves the group; anyone else leaves it. */
    private static MessageLite quitGroup(long me, IMGroup.MBIMPduGroupQuitReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        int code = GROUP_APPLY_FAILED;
        if (g != null && g.isMember(me)) {
            if (g.ownerId == me) {
                Live live = LIVES.remove(g.id);
                if (live != null && live.status == LIVE_ON) {
                    endLive(g, live, me, pushes);
                }
                for (Msg m : MESSAGES.getOrDefault(g.id, new ArrayList<Msg>())) {
                    MSG_BY_ID.remove(m.id);
                    LIKES.remove(m.id);
                }
                MESSAGES.remove(g.id);
                Groups.dissolve(g.id);
            } else {
                leaveLive(g.id, LIVES.get(g.id), me, pushes);
                g.removeMember(me);
            }
            code = OK;
        }
        return IMGroup.MBIMPduGroupQuitResp.newBuilder().setResultCode(code).build();
    }

    /**
     * Owner and managers only. Empty fields and a 0 price are "not set"; invitation_card (0 is a
     * value there) is taken only from a request that sets nothing else, as the card switch sends.
     */
    private static MessageLite updateGroup(long me, IMGroup.MBIMPduGroupUpdateReq req) {
        Groups.Group g = Groups.byId(req.getGroupId());
        Groups.Member m = g == null ? null : g.member(me);
        if (m == null || m.role == Groups.ROLE_MEMBER) {
            return IMGroup.MBIMPduGroupUpdateResp.newBuilder().setResultCode(GROUP_APPLY_FAILED).build();
        }
        boolean other = false;
        if (!req.getName().isEmpty()) {
            g.name = req.getName();
            other = true;
        }
        if (!req.getDesc().isEmpty()) {
            g.intro = req.getDesc();
            other = true;
        }
        if (req.getPrice() > 0) {
            g.fee = req.getPrice();
            other = true;
        }
        if (!req.getNotice().isEmpty()) {
            g.notice = req.getNotice();
            other = true;
        }
        if (!req.getIcon().isEmpty()) {
            g.icon = QiniuStore.url(req.getIcon());
            other = true;
        }
        if (!other) {
            g.invitationCard = req.getInvitationCard() == 1;
        }
        return IMGroup.MBIMPduGroupUpdateResp.newBuilder().setResultCode(OK).build();
    }

    /** A member sets their own group nickname; owner and managers may set anyone's. */
    private static MessageLite markup(long me, IMGroup.MBIMPduGroupMemberMarkupSetReq req) {
        Groups.Group g = Groups.byId(req.getGroupId());
        Groups.Member mine = g == null ? null : g.member(me);
        long target = req.getMemberId() == 0 ? me : req.getMemberId();
        Groups.Member m = g == null ? null : g.member(target);
        int code = GROUP_APPLY_FAILED;
        if (mine != null && m != null && (target == me || mine.role > Groups.ROLE_MEMBER)) {
            m.nickname = req.getMarkupName();
            code = OK;
        }
        return IMGroup.MBIMPduGroupMemberMarkupSetResp.newBuilder().setResultCode(code).build();
    }

    /** Only a member of a higher role removes another (so never the owner). */
    private static MessageLite kick(long me, IMGroup.MBIMPduGroupMemberKickReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        Groups.Member mine = g == null ? null : g.member(me);
        Groups.Member m = g == null ? null : g.member(req.getMemberId());
        int code = GROUP_APPLY_FAILED;
        if (mine != null && m != null && m.userId != me && mine.role > m.role) {
            leaveLive(g.id, LIVES.get(g.id), m.userId, pushes);
            g.removeMember(m.userId);
            code = OK;
        }
        return IMGroup.MBIMPduGroupMemberKickResp.newBuilder().setResultCode(code).build();
    }

    private static MessageLite searchGroup(IMGroup.MBIMPduGroupSearchReq req) {
        IMGroup.MBIMPduGroupSearchResp.Builder resp = IMGroup.MBIMPduGroupSearchResp.newBuilder();
        Groups.Group g = Groups.byCode(req.getGroupCode().trim());
        if (g != null) {
            resp.addGroupInfo(simple(g));
        }
        return resp.build();
    }

    // ---- messages (module 6) -------------------------------------------------------------------

    private static List<Msg> messages(long groupId) {
        List<Msg> list = MESSAGES.get(groupId);
        if (list == null) {
            list = new ArrayList<>();
            MESSAGES.put(groupId, list);
        }
        return list;
    }

    private static long lastId(long groupId) {
        List<Msg> list = MESSAGES.get(groupId);
        return list == null || list.isEmpty() ? 0 : list.get(list.size() - 1).id;
    }

    private static Msg store(Groups.Group g, long from, int type, String content, long sendTime) {
        Msg msg = new Msg(nextMsgId++, g.id, from, type, content, sendTime > 0 ? sendTime : System.currentTimeMillis());
        msg.deliveredTo.add(from);
        messages(g.id).add(msg);
        MSG_BY_ID.put(msg.id, msg);
        return msg;
    }

    private static void notifyOthers(Groups.Group g, Msg msg, List<Push> pushes) {
        toOthers(g, msg.from, 6, 13, IMMsg.MBIMPduGroupMessageNotify.newBuilder()
                .setGroupId(g.id).setMessageId(msg.id).build(), pushes);
    }

    /**
     * (6,11) → (6,12) {result, message id}; the message keeps the client's send time (its local
     * sign). Red envelopes are checked, charged to the sender and split first.
     */
    private static MessageLite sendMessage(long me, IMMsg.MBIMPduGroupMessageSendReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        if (g == null || !g.isMember(me)) {
            return sendResult(MSG_SEND_FAILED, 0);
        }
        String content = req.getContent();
        if (req.getContentTypeValue() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE) {
            Object made = envelope(me, g, content);
            if (made instanceof Integer) {
                return sendResult((Integer) made, 0);
            }
            content = (String) made;
        }
        Msg msg = store(g, me, req.getContentTypeValue(), content, req.getSendTime());
        notifyOthers(g, msg, pushes);
        return sendResult(OK, msg.id);
    }

    private static MessageLite sendResult(int code, long messageId) {
        return IMMsg.MBIMPduGroupMessageSendResp.newBuilder().setResultCode(code).setMessageId(messageId).build();
    }

    /**
     * Reads the app's {amount (fen, maybe "1234.0"), type 1 group / 2 private, size, to, text},
     * charges the sender and makes the envelope: a group one split evenly among size shares, a
     * private one handed to `to` at once. Returns the stored content (the same fields plus sn) or
     * the result code.
     */
    private static Object envelope(long me, Groups.Group g, String content) {
        long amount;
        int type;
        int size;
        long to;
        String text;
        try {
            JsonObject o = GSON.fromJson(content, JsonObject.class);
            amount = Math.round(o.get("amount").getAsDouble());
            type = o.has("type") ? o.get("type").getAsInt() : TYPE_GROUP_ENVELOPE;
            size = o.has("size") ? o.get("size").getAsInt() : 1;
            to = o.has("to") ? o.get("to").getAsLong() : 0;
            text = o.has("text") ? o.get("text").getAsString() : "";
        } catch (RuntimeException e) {
            return MSG_SEND_FAILED;
        }
        if (type == TYPE_PRIVATE_ENVELOPE) {
            size = 1;
            if (to == me || !g.isMember(to)) {
                return MSG_SEND_FAILED;
            }
        } else {
            type = TYPE_GROUP_ENVELOPE;
            to = 0;
        }
        if (amount <= 0 || amount > MAX_ENVELOPE || size <= 0 || amount < size) {
            return MSG_SEND_FAILED;
        }
        if (!Users.charge(me, amount)) {
            return BALANCE_NOT_ENOUGH;
        }
        long[] shares = new long[size];
        for (int i = 0; i < size; i++) {
            shares[i] = amount / size + (i < amount % size ? 1 : 0);
        }
        String sn = "RP" + g.id + "x" + nextMsgId;
        Envelope e = new Envelope(sn, g.id, me, type, shares);
        ENVELOPES.put(sn, e);
        if (type == TYPE_PRIVATE_ENVELOPE) {
            receive(e, to, amount);
        }
        JsonObject stored = new JsonObject();
        stored.addProperty("sn", sn);
        stored.addProperty("amount", amount);
        stored.addProperty("type", type);
        stored.addProperty("size", size);
        stored.addProperty("to", to);
        stored.addProperty("text", text);
        return GSON.toJson(stored);
    }

    private static void receive(Envelope e, long userId, long amount) {
        e.received.put(userId, amount);
        e.receiveTime.put(userId, System.currentTimeMillis());
        Users.credit(userId, amount);
    }

    private static long remaining(Envelope e) {
        long sum = 0;
        for (int i = e.received.size(); i < e.shares.length; i++) {
            sum += e.shares[i];
        }
        return sum;
    }

    /** A group envelope unopened after its lifetime goes back to the sender. */
    private static void expire(Envelope e) {
        if (!e.returned && e.received.size() < e.shares.length
                && System.currentTimeMillis() - e.sendTime > ENVELOPE_LIFETIME) {
            Users.credit(e.sender, remaining(e));
            e.returned = true;
        }
    }

    private static MessageLite getMessages(long me, IMMsg.MBIMPduGroupMessageGetReq req) {
        IMMsg.MBIMPduGroupMessageGetResp.Builder resp = IMMsg.MBIMPduGroupMessageGetResp.newBuilder();
        Groups.Group g = Groups.byId(req.getGroupId());
        if (g != null && g.isMember(me)) {
            for (Long id : req.getMessageIdListList()) {
                Msg msg = MSG_BY_ID.get(id);
                if (msg != null && msg.groupId == g.id) {
                    msg.deliveredTo.add(me);
                    resp.addMessageList(msg.proto());
                }
            }
        }
        return resp.build();
    }

    /** The newest count messages, oldest first; the member has then read the group. */
    private static MessageLite recentMessages(long me, IMMsg.MBIMPduGroupMessageRecentReq req) {
        IMMsg.MBIMPduGroupMessageRecentResp.Builder resp = IMMsg.MBIMPduGroupMessageRecentResp.newBuilder();
        Groups.Group g = Groups.byId(req.getGroupId());
        Groups.Member m = g == null ? null : g.member(me);
        if (m != null) {
            List<Msg> list = messages(g.id);
            int count = req.getCount() > 0 ? req.getCount() : 20;
            for (Msg msg : list.subList(Math.max(0, list.size() - count), list.size())) {
                resp.addMessageList(msg.proto());
            }
            m.readMsgId = lastId(g.id);
        }
        return resp.build();
    }

    /**
     * UP: the count messages just older than message_id (0: than none, so the newest); otherwise
     * the count messages just newer. Oldest first either way.
     */
    private static MessageLite directionMessages(long me, IMMsg.MBIMPduGroupMessageDirectionReq req) {
        IMMsg.MBIMPduGroupMessageDirectionResp.Builder resp = IMMsg.MBIMPduGroupMessageDirectionResp.newBuilder();
        Groups.Group g = Groups.byId(req.getGroupId());
        if (g == null || !g.isMember(me)) {
            return resp.build();
        }
        int count = req.getCount() > 0 ? req.getCount() : 20;
        List<Msg> picked = new ArrayList<>();
        List<Msg> list = messages(g.id);
        if (req.getDirection() == IMCommandTypes.MBIMMessageDirection.MESSAGE_DIRECTION_UP) {
            for (int i = list.size() - 1; i >= 0 && picked.size() < count; i--) {
                if (req.getMessageId() == 0 || list.get(i).id < req.getMessageId()) {
                    picked.add(0, list.get(i));
                }
            }
        } else {
            for (int i = 0; i < list.size() && picked.size() < count; i++) {
                if (list.get(i).id > req.getMessageId()) {
                    picked.add(list.get(i));
                }
            }
        }
        for (Msg msg : picked) {
            msg.deliveredTo.add(me);
            resp.addMessageList(msg.proto());
        }
        return resp.build();
    }

    /** Others' messages after the member's read position that were not given to them one by one. */
    private static List<Msg> unread(Groups.Group g, Groups.Member m) {
        List<Msg> list = new ArrayList<>();
        for (Msg msg : messages(g.id)) {
            if (msg.id > m.readMsgId && msg.from != m.userId && !msg.deliveredTo.contains(m.userId)) {
                list.add(msg);
            }
        }
        return list;
    }

    private static MessageLite unreadCounts(long me, IMMsg.MBIMPduGroupMessageUnreadCountReq req) {
        IMMsg.MBIMPduGroupMessageUnreadCountResp.Builder resp = IMMsg.MBIMPduGroupMessageUnreadCountResp.newBuilder();
        for (Long id : req.getGroupIdListList()) {
            Groups.Group g = Groups.byId(id);
            Groups.Member m = g == null ? null : g.member(me);
            if (m == null) {
                continue;
            }
            resp.putUnreadCount(g.id, unread(g, m).size());
            List<Msg> list = messages(g.id);
            if (!list.isEmpty()) {
                resp.putLastMessageTime(g.id, list.get(list.size() - 1).sendTime);
            }
        }
        return resp.build();
    }

    private static MessageLite unreadMessages(long me, IMMsg.MBIMPduGroupMessageUnreadMsgReq req) {
        IMMsg.MBIMPduGroupMessageUnreadMsgResp.Builder resp = IMMsg.MBIMPduGroupMessageUnreadMsgResp.newBuilder();
        Groups.Group g = Groups.byId(req.getGroupId());
        Groups.Member m = g == null ? null : g.member(me);
        if (m != null) {
            for (Msg msg : unread(g, m)) {
                resp.addMessageList(msg.proto());
            }
            m.readMsgId = lastId(g.id);
        }
        return resp.build();
    }

    /**
     * (6,35): the next share of a group envelope, once per member, credited to the opener; an
     * envelope already opened gives the amount got then; nothing left gives 0.
     */
    private static MessageLite openEnvelope(long me, IMMsg.MBIMPduGroupMessageEnvelopeGetReq req) {
        Envelope e = ENVELOPES.get(req.getSn());
        long amount = 0;
        if (e != null) {
            expire(e);
            Groups.Group g = Groups.byId(e.groupId);
            if (e.received.containsKey(me)) {
                amount = e.received.get(me);
            } else if (e.type == TYPE_GROUP_ENVELOPE && !e.returned && g != null && g.isMember(me)
                    && e.received.size() < e.shares.length) {
                amount = e.shares[e.received.size()];
                receive(e, me, amount);
            }
        }
        Users.User u = Users.byId(me);
        long balance;
        synchronized (u) {
            balance = u.balance;
        }
        return IMMsg.MBIMPduGroupMessageEnvelopeGetResp.newBuilder().setAmount(amount).setBalance(balance).build();
    }

    /**
     * (6,43): PENDING while the asker may still open it; RECEIVED once they did, when all shares
     * are gone, and always for a private one (handed out on sending); RETURNED after expiry.
     */
    private static MessageLite envelopeResult(long me, IMMsg.MBIMPduRedEnvelopeResultGetReq req) {
        Envelope e = ENVELOPES.get(req.getSn());
        if (e == null) {
            return IMMsg.MBIMPduRedEnvelopeResultGetResp.newBuilder().setResultCode(MSG_SEND_FAILED).build();
        }
        expire(e);
        IMCommandTypes.MBIMRedEnvelopeStatus status;
        if (e.type == TYPE_PRIVATE_ENVELOPE || e.received.containsKey(me) || e.received.size() == e.shares.length) {
            status = IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RECEIVED;
        } else if (e.returned) {
            status = IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RETURNED;
        } else {
            status = IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_PENDING;
        }
        IMMsg.MBIMPduRedEnvelopeResultGetResp.Builder resp = IMMsg.MBIMPduRedEnvelopeResultGetResp.newBuilder()
                .setResultCode(OK)
                .setStatus(status)
                .setSenderId(e.sender)
                .setTotal(e.shares.length)
                .setRemain(e.shares.length - e.received.size());
        for (Map.Entry<Long, Long> r : e.received.entrySet()) {
            resp.addResultList(IMBase.MBIMRedEnvelopeResultRecord.newBuilder()
                    .setUserId(r.getKey())
                    .setAmount(r.getValue())
                    .setReceiveTime(e.receiveTime.get(r.getKey())));
        }
        return resp.build();
    }

    /** (6,37): a like costs the liker LIKE_FEE, which goes to the message's sender; 262150 when short. */
    private static MessageLite like(long me, IMMsg.MBIMGroupMessageLikeReq req) {
        Msg msg = MSG_BY_ID.get(req.getMsgId());
        Groups.Group g = Groups.byId(req.getGroupId());
        int code;
        if (msg == null || g == null || msg.groupId != g.id || !g.isMember(me)) {
            code = MSG_SEND_FAILED;
        } else if (!Users.charge(me, LIKE_FEE)) {
            code = BALANCE_NOT_ENOUGH;
        } else {
            Users.credit(msg.from, LIKE_FEE);
            Map<Long, Integer> likes = LIKES.get(msg.id);
            if (likes == null) {
                likes = new LinkedHashMap<>();
                LIKES.put(msg.id, likes);
            }
            Integer n = likes.get(me);
            likes.put(me, n == null ? 1 : n + 1);
            code = OK;
        }
        return IMMsg.MBIMGroupMessageLikeResp.newBuilder().setResultCode(code).build();
    }

    private static MessageLite likeDetails(long me, IMMsg.MBIMPduGroupMessageLikeDetailsReq req) {
        IMMsg.MBIMPduGroupMessageLikeDetailsResp.Builder resp = IMMsg.MBIMPduGroupMessageLikeDetailsResp.newBuilder()
                .setResultCode(OK);
        Map<Long, Integer> likes = LIKES.get(req.getMsgId());
        if (likes != null) {
            int total = 0;
            for (Map.Entry<Long, Integer> l : likes.entrySet()) {
                total += l.getValue();
                resp.addLikeDetailsList(IMBase.MBIMGroupMessageLikeDetails.newBuilder()
                        .setUserId(l.getKey()).setNum(l.getValue()));
            }
            resp.setLikeNum(total).setIsLiked(likes.containsKey(me));
        }
        return resp.build();
    }

    // ---- live rooms (module 9) -----------------------------------------------------------------

    private static Live live(long groupId) {
        Live live = LIVES.get(groupId);
        if (live == null) {
            live = new Live();
            LIVES.put(groupId, live);
        }
        return live;
    }

    /** The Zego room of a group's live, the same whether live or not (the anchor logs in with it). */
    private static String roomKey(long groupId) {
        return "iron-room-" + groupId;
    }

    private static MessageLite liveStatus(IMLive.MBIMPduLiveStatusReq req) {
        Live live = live(req.getGroupId());
        return IMLive.MBIMPduLiveStatusResp.newBuilder()
                .setStatusValue(live.status)
                .setAnchor(live.anchor)
                .setRoomKey(roomKey(req.getGroupId()))
                .build();
    }

    private static void pushLiveStatus(Groups.Group g, Live live, long me, List<Push> pushes) {
        toOthers(g, me, 9, 7, IMLive.MBIMLiveStatusPush.newBuilder()
                .setGroupId(g.id).setStatusValue(live.status).setAnchor(live.anchor).build(), pushes);
    }

    /** A new session's empty room: no publishers, watchers, likes or song. */
    private static void resetSession(Live live) {
        live.publishers.clear();
        live.watchers.clear();
        live.likes.clear();
        live.likedBy.clear();
        live.song = null;
    }

    /** Pushes the song's END (9,23) to the others, then the room has no song. */
    private static void endSong(Groups.Group g, Live live, long me, List<Push> pushes) {
        toOthers(g, me, 9, 23, songPush(live.song, IMCommandTypes.MBIMLiveRequestSongStatus.END), pushes);
        live.song = null;
    }

    private static void endLive(Groups.Group g, Live live, long me, List<Push> pushes) {
        if (live.song != null) {
            endSong(g, live, me, pushes);
        }
        live.status = LIVE_ENDED;
        live.anchor = 0;
        resetSession(live);
        pushLiveStatus(g, live, me, pushes);
    }

    /** The user leaves the room: the anchor ends the live, others stop publishing and watching. */
    private static void leaveLive(long groupId, Live live, long userId, List<Push> pushes) {
        if (live == null || live.status != LIVE_ON) {
            return;
        }
        Groups.Group g = Groups.byId(groupId);
        if (live.anchor == userId && g != null) {
            endLive(g, live, userId, pushes);
            return;
        }
        live.publishers.remove(userId);
        live.watchers.remove(userId);
        if (live.song != null && live.song.singer == userId && g != null) {
            endSong(g, live, userId, pushes);
        }
    }

    /**
     * (9,1) status 0: the first member to apply starts the live as anchor (pushing (9,7) status 1);
     * while live, the anchor and watchers may publish up to MAX_PUBLISHERS streams. Reply 0
     * granted, 1 refused. Status 2: leave the mic (the anchor ends the live); reply 2.
     */
    private static MessageLite liveApply(long me, IMLive.MBIMPduLiveApplyReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        int status = APPLY_REFUSED;
        if (g != null && g.isMember(me)) {
            Live live = live(g.id);
            if (req.getStatusValue() == APPLY_STOP) {
                if (live.status == LIVE_ON) {
                    if (live.anchor == me) {
                        endLive(g, live, me, pushes);
                    } else {
                        live.publishers.remove(me);
                    }
                }
                status = APPLY_STOP;
            } else if (live.status != LIVE_ON) {
                live.status = LIVE_ON;
                live.anchor = me;
                resetSession(live);
                live.publishers.add(me);
                pushLiveStatus(g, live, me, pushes);
                status = APPLY_GRANTED;
            } else if (live.publishers.contains(me)) {
                status = APPLY_GRANTED;
            } else if (live.watchers.contains(me) && live.publishers.size() < MAX_PUBLISHERS) {
                live.publishers.add(me);
                status = APPLY_GRANTED;
            }
        }
        return IMLive.MBIMPduLiveApplyResp.newBuilder().setStatusValue(status).build();
    }

    private static MessageLite watchSync(long me, IMLive.MBIMLiveWatchStatusSyncReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        Live live = LIVES.get(req.getGroupId());
        if (g != null && g.isMember(me) && live != null && live.status == LIVE_ON) {
            if (req.getStatusType() == IMCommandTypes.MBIMLiveWatchStatusSyncType.STATUS_SYNC_ATTEND) {
                live.watchers.add(me);
            } else if (req.getStatusType() == IMCommandTypes.MBIMLiveWatchStatusSyncType.STATUS_SYNC_QUIT) {
                leaveLive(g.id, live, me, pushes);
            }
        }
        return IMLive.MBIMLiveWatchStatusSyncResp.getDefaultInstance();
    }

    private static MessageLite danmaku(long me, IMLive.MBIMPduLiveDanmakuSendReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        if (g != null && g.isMember(me) && !req.getContent().trim().isEmpty()) {
            toOthers(g, me, 9, 11, IMLive.MBIMPduLiveDanmakuPush.newBuilder().setContent(req.getContent()).build(), pushes);
        }
        return IMLive.MBIMPduLiveDanmakuSendResp.getDefaultInstance();
    }

    private static MessageLite liveLikeNum(long me, IMLive.MBIMLiveLikeNumGetReq req) {
        Live live = live(req.getGroupId());
        Integer n = live.likes.get(req.getUserId());
        Set<Long> by = live.likedBy.get(req.getUserId());
        return IMLive.MBIMLiveLikeNumGetResp.newBuilder()
                .setResultCode(OK)
                .addLikeList(IMLive.MBIMLiveLikeInfo.newBuilder()
                        .setUserId(req.getUserId())
                        .setLikeNum(n == null ? 0 : n)
                        .setIsLiked(by != null && by.contains(me)))
                .build();
    }

    /** (9,29): one more like for the user on stream, pushed (9,31) to the others. */
    private static MessageLite liveLike(long me, IMLive.MBIMPduLiveLikeSendReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        Live live = LIVES.get(req.getGroupId());
        if (g != null && g.isMember(me) && live != null && live.status == LIVE_ON) {
            long target = req.getLikeUserId();
            Integer n = live.likes.get(target);
            int num = n == null ? 1 : n + 1;
            live.likes.put(target, num);
            Set<Long> by = live.likedBy.get(target);
            if (by == null) {
                by = new HashSet<>();
                live.likedBy.put(target, by);
            }
            by.add(me);
            toOthers(g, me, 9, 31, IMLive.MBIMLiveLikePush.newBuilder()
                    .setGroupId(g.id).setLikeUserId(target).setLikeNum(num).build(), pushes);
        }
        return IMLive.MBIMPduLiveLikeSendResp.getDefaultInstance();
    }

    private static IMLive.MBIMLiveRequestSongStatusPush songPush(Song song, IMCommandTypes.MBIMLiveRequestSongStatus status) {
        return IMLive.MBIMLiveRequestSongStatusPush.newBuilder()
                .setStatus(status)
                .setStreamId(song.streamId)
                .setSongId(song.songId)
                .setSongName(song.name)
                .setSongArtist(song.artist)
                .setLrcUrl(song.lrcUrl)
                .build();
    }

    /**
     * (9,25) START: one song at a time per group (another member's song → a nonzero result); the
     * song's name, artist and lyrics URL from the REST stand-in's catalog, pushed (9,23) to the
     * others. END: the singer (or the anchor) stops it, pushed too.
     */
    private static MessageLite songSync(long me, IMLive.MBIMLiveRequestSongStatusSyncReq req, List<Push> pushes) {
        Groups.Group g = Groups.byId(req.getGroupId());
        IMLive.MBIMLiveRequestSongStatusSyncResp.Builder resp = IMLive.MBIMLiveRequestSongStatusSyncResp.newBuilder();
        if (g == null || !g.isMember(me)) {
            return resp.setResultCode(GROUP_APPLY_FAILED).build();
        }
        Live live = live(g.id);
        if (req.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.START) {
            if (live.song != null && live.song.singer != me) {
                return resp.setResultCode(MSG_SEND_FAILED).build();
            }
            Song song = new Song();
            song.singer = me;
            song.songId = req.getSongId();
            // the live screens know music streams by "bgm" in the id
            song.streamId = "bgm-" + g.id + "-" + req.getSongId() + "-" + me;
            song.startTime = System.currentTimeMillis();
            catalog(song);
            live.song = song;
            toOthers(g, me, 9, 23, songPush(song, IMCommandTypes.MBIMLiveRequestSongStatus.START), pushes);
            return resp.setResultCode(OK).setStreamId(song.streamId).build();
        }
        Song song = live.song;
        if (song == null) {
            return resp.setResultCode(OK).build();
        }
        if (song.singer != me && live.anchor != me) {
            return resp.setResultCode(MSG_SEND_FAILED).build();
        }
        endSong(g, live, me, pushes);
        return resp.setResultCode(OK).setStreamId(song.streamId).build();
    }

    /** END when no song is on (SongListActivity lets the user pick only then). */
    private static MessageLite songStatus(IMLive.MBIMLiveGetRequestSongStatusReq req) {
        Song song = live(req.getGroupId()).song;
        IMLive.MBIMLiveGetRequestSongStatusResp.Builder resp = IMLive.MBIMLiveGetRequestSongStatusResp.newBuilder()
                .setResultCode(OK);
        if (song == null) {
            return resp.setStatus(IMCommandTypes.MBIMLiveRequestSongStatus.END).build();
        }
        return resp.setStatus(IMCommandTypes.MBIMLiveRequestSongStatus.START)
                .setStreamId(song.streamId)
                .setSongId(song.songId)
                .setSongName(song.name)
                .setSongArtist(song.artist)
                .setLrcUrl(song.lrcUrl)
                .setTimestamp(song.startTime)
                .build();
    }

    /** Fills name, artist and lyrics URL from RestServer's song catalog. */
    private static void catalog(Song song) {
        sj.im.iron.pb.RESTLive.SongRecord r = RestServer.songRecord(song.songId);
        if (r == null) {
            System.out.println("[stub] IM: no catalog entry for song " + song.songId);
            return;
        }
        song.name = r.getName();
        song.artist = r.getArtist();
        song.lrcUrl = r.getLrcUrl();
    }
}
