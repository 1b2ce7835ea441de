// Stand-in for the app's REST backend (the real one can't be had here): every endpoint of ApiService and
// http/api on a loopback HTTP server, with the app's envelopes (RESTBASERequestModel; data RSA-encrypted
// with the backend's key or AES-encrypted with the key the user sent at login; the user named by the
// RSA-encrypted decimal id in token) and replies RESTBaseResultModel{code, msg, data AES(user key)}.
// State lives in memory: users (Users), SMS codes (written to the log), groups (Groups), a small song
// catalog whose .lrc files it serves and invitations (their text, by URL). Billing answers unpaid: orders are
// made and logged, no money moves; only a test's own creditForTest call changes a balance.
package sj.im.iron.stub;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.pb.RESTLive;
import sj.im.iron.pb.RESTService;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.utils.AESUtils;

public final class RestServer {

    /** The body is no RESTBASERequestModel, or its data can't be decrypted or parsed. */
    public static final int CODE_BAD_REQUEST = 1001;
    /** The token is missing, can't be decrypted, or names no logged-in user. */
    public static final int CODE_BAD_TOKEN = 1002;
    public static final int CODE_WRONG_SMS_CODE = 1003;
    public static final int CODE_BAD_PHONE = 1004;
    public static final int CODE_BAD_KEY = 1005;
    public static final int CODE_BAD_AMOUNT = 1006;
    public static final int CODE_FORBIDDEN = 1007;

    private static final int DEFAULT_PAGE_SIZE = 50;
    private static final int MAX_PAGE_SIZE = 100;
    private static final String WECHAT_APP_ID = "WECHAT_APP_ID";
    private static final String WECHAT_PARTNER_ID = "1900000000";
    private static final String WECHAT_API_KEY = "stub-wechat-api-key";
    private static final String ALIPAY_APP_ID = "2016000000000000";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();   // phone -> code
    private static final Map<String, String> INVITATIONS = new ConcurrentHashMap<>();     // id -> text
    private static final AtomicLong NEXT_NUMBER = new AtomicLong(1);
    private static final List<Song> SONGS = new ArrayList<>();

    private static HttpServer server;
    private static int port;
    /** For tests: while set, every request is answered 503, as by a backend out of service. */
    private static volatile boolean down;

    static {
        song(1, "晚风里的小城", "林小舟", "晚风吹过小城的街", "路灯一盏一盏亮起来", "你说明天还会再见", "我把这句话写进歌里");
        song(2, "铁群之歌", "群主乐队", "我们在一个群里相遇", "一句你好就成了朋友", "红包飞过屏幕的时候", "大家一起笑出了声");
        song(3, "星星点灯", "夏天", "抬头看见满天星星", "每一颗都在对我眨眼", "把心事说给夜空听", "风会带它去远方");
        song(4, "Morning Coffee", "The Stand-ins", "Wake up to the morning light", "Coffee on the window side",
                "Every song begins with you", "Sing it loud and sing it true");
        song(5, "海边的信", "周末", "我在海边写一封信", "寄给很久以前的自己", "浪花把字迹轻轻带走", "只留下一句别担心");
        song(6, "Karaoke Night", "The Stand-ins", "Pass the microphone to me", "Tonight we sing in harmony",
                "Every voice is welcome here", "Raise your hands and give a cheer");
    }

    private RestServer() {
    }

    /** Starts the backend once on a loopback ephemeral port; returns the port. */
    public static synchronized int start() {
        if (server == null) {
            server = StubServers.startHttp(new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        serve(exchange);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    } finally {
                        exchange.close();
                    }
                }
            });
            port = server.getAddress().getPort();
            System.out.println("[stub] REST backend on http://127.0.0.1:" + port + "/");
        }
        return port;
    }

    /** The base URL of this backend (the app's iron.api.baseUrl). */
    public static String baseUrl() {
        return "http://127.0.0.1:" + start() + "/";
    }

    /**
     * For tests only (the app never reaches it): credits a balance, as a completed payment would.
     * Returns false when there is no such user.
     */
    public static boolean creditForTest(long userId, long fen) {
        if (Users.byId(userId) == null) {
            return false;
        }
        Users.credit(userId, fen);
        System.out.println("[stub] test credited " + fen + " fen to user " + userId);
        return true;
    }

    /** For tests only: takes the backend out of service (every reply a 503) or back. */
    public static void downForTest(boolean isDown) {
        down = isDown;
        System.out.println("[stub] backend " + (isDown ? "out of service" : "back in service"));
    }

    /** For tests: the text of the invitation whose URL the app got, or null. */
    public static String invitationText(String url) {
        return INVITATIONS.get(url.substring(url.lastIndexOf('/') + 1));
    }

    /** For tests: the SMS code last sent to phone and not used yet, or null. It is also in the log. */
    public static String smsCodeFor(String phone) {
        return SMS_CODES.get(phone);
    }

    // ---------------------------------------------------------------------------------------------

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (down) {
            send(exchange, 503, "text/plain; charset=utf-8", "out of service".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if ("GET".equals(method)) {
            if (path.startsWith("/lrc/") && path.endsWith(".lrc")) {
                Song song = songById(path.substring("/lrc/".length(), path.length() - ".lrc".length()));
                if (song != null) {
                    send(exchange, 200, "text/plain; charset=utf-8", song.lrc().getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(method)) {
            send(exchange, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        RESTBase.RESTBaseResultModel result;
        try {
            RESTBase.RESTBASERequestModel request;
            try {
                request = RESTBase.RESTBASERequestModel.parseFrom(body);
            } catch (InvalidProtocolBufferException e) {
                throw new Refusal(CODE_BAD_REQUEST, "请求无法解析");
            }
            result = dispatch(path, request);
            if (result == null) {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (Refusal refusal) {
            System.out.println("[stub] " + path + " refused: " + refusal.code + " " + refusal.getMessage());
            result = RESTBase.RESTBaseResultModel.newBuilder()
                    .setCode(refusal.code)
                    .setMsg(refusal.getMessage())
                    .build();
        }
        send(exchange, 200, "application/x-protobuf", result.toByteArray());
    }

    /** The reply for path, or null for an unknown path. */
    private static RESTBase.RESTBaseResultModel dispatch(String path, RESTBase.RESTBASERequestModel request) throws Refusal {
        switch (path) {
            case "/v1/user/send/verification":
                return sendVerification(request);
            case "/v1/user/login":
                return login(request);
            case "/v1/user/logout":
                return logout(request);
            case "/v1/user/update":
                return updateUser(request);
            case "/v1/service/upload/get":
                return uploadToken(request);
            case "/v1/group/all":
                return allGroups(request);
            case "/v1/account/get":
                return account(request);
            case "/v1/account/withdraw":
                return withdraw(request);
            case "/v1/account/pay/micropay":
                return microPay(request);
            case "/v1/account/pay/alipay":
                return aliPay(request);
            case "/v1/song/list/get":
                return songList(request);
            case "/v1/song/search":
                return searchSong(request);
            case "/v1/invitation/create":
                return createInvitation(request);
            default:
                return null;
        }
    }

    // ---- endpoints --------------------------------------------------------------------------------

    /** A 4-digit code for the phone, made up and written to the log. No data in the reply. */
    private static RESTBase.RESTBaseResultModel sendVerification(RESTBase.RESTBASERequestModel request) throws Refusal {
        RESTUser.SendVerificationCodeReq req = rsaData(request, RESTUser.SendVerificationCodeReq.parser());
        String phone = req.getPhone();
        if (!phone.matches("1\\d{10}")) {
            throw new Refusal(CODE_BAD_PHONE, "手机号码格式错误");
        }
        String code = String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
        SMS_CODES.put(phone, code);
        System.out.println("[stub] sms code for " + phone + ": " + code);
        return RESTBase.RESTBaseResultModel.newBuilder().setCode(0).setMsg("验证码已发送").build();
    }

    /**
     * Checks the SMS code, keeps the AES key the client sent (Base64 text) and its push code, and
     * answers LoginResp encrypted with that very key (SmsCodeActivity decrypts with the key it sent).
     */
    private static RESTBase.RESTBaseResultModel login(RESTBase.RESTBASERequestModel request) throws Refusal {
        RESTUser.LoginReq req = rsaData(request, RESTUser.LoginReq.parser());
        String phone = req.getPhone();
        String expected = SMS_CODES.get(phone);
        if (expected == null || !expected.equals(req.getSmsCode())) {
            throw new Refusal(CODE_WRONG_SMS_CODE, "验证码错误");
        }
        String keyText = req.getKey().toString(StandardCharsets.US_ASCII).trim();
        byte[] key = decodeKey(keyText);
        if (key == null) {
            throw new Refusal(CODE_BAD_KEY, "密钥无效");
        }
        SMS_CODES.remove(phone, expected);
        Users.User user = Users.getOrCreate(phone);
        user.aesKey = keyText;
        if (!req.getPushCode().isEmpty()) {
            user.pushCode = req.getPushCode();
        }
        System.out.println("[stub] user " + user.id + " (" + phone + ") logged in");
        RESTUser.LoginResp resp = RESTUser.LoginResp.newBuilder().setUser(userInfo(user)).build();
        return ok(resp, key);
    }

    /**
     * Without a token (UpDateUserDetailActivity): nothing to tell whose session it is, so it only
     * answers. With a token, that user's key is forgotten and later calls with it are refused.
     */
    private static RESTBase.RESTBaseResultModel logout(RESTBase.RESTBASERequestModel request) throws Refusal {
        rsaData(request, RESTUser.LogoutReq.parser());
        if (!request.getToken().isEmpty()) {
            Users.User user = user(request);
            user.aesKey = null;
            System.out.println("[stub] user " + user.id + " logged out");
        } else {
            System.out.println("[stub] logout without token: no session to end");
        }
        return RESTBase.RESTBaseResultModel.newBuilder().setCode(0).setMsg("success").build();
    }

    /** Sets the fields the request carries (unset ones stay); an avatar key becomes its file URL. */
    private static RESTBase.RESTBaseResultModel updateUser(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTUser.UpdateUserInfoReq req = aesData(request, user, RESTUser.UpdateUserInfoReq.parser());
        RESTUser.UserInfo info = req.getUser();
        if (info.getUserId() != 0 && info.getUserId() != user.id) {
            throw new Refusal(CODE_FORBIDDEN, "无权修改该用户");
        }
        if (!info.getNickname().isEmpty()) {
            user.name = info.getNickname();
        }
        if (info.getSexValue() == RESTUser.Gender.MALE_VALUE || info.getSexValue() == RESTUser.Gender.FEMALE_VALUE) {
            user.sex = info.getSexValue();
        }
        if (!info.getAvatar().isEmpty()) {
            user.avatar = QiniuStore.url(info.getAvatar());
        }
        if (!info.getPushCode().isEmpty()) {
            user.pushCode = info.getPushCode();
        }
        System.out.println("[stub] user " + user.id + " updated: name=" + user.name + " sex=" + user.sex + " avatar=" + user.avatar);
        return ok(null, key(user));
    }

    /** A fresh key under a folder by type, the upload token for it, and the download host. */
    private static RESTBase.RESTBaseResultModel uploadToken(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTService.GetUploadTokenReq req = aesData(request, user, RESTService.GetUploadTokenReq.parser());
        String folder;
        String suffix;
        switch (req.getTypeValue()) {
            case RESTService.UploadTokenType.INFO_SETTING_VALUE:
                folder = "avatar";
                suffix = ".jpg";
                break;
            case RESTService.UploadTokenType.MSG_IMG_VALUE:
                folder = "img";
                suffix = ".jpg";
                break;
            case RESTService.UploadTokenType.MSG_AUDIO_VALUE:
                folder = "audio";
                suffix = ".aac";
                break;
            case RESTService.UploadTokenType.MSG_VIDEO_VALUE:
                folder = "video";
                suffix = ".mp4";
                break;
            default:
                folder = "file";
                suffix = "";
        }
        String key = folder + "/" + user.id + "_" + System.currentTimeMillis() + "_" + NEXT_NUMBER.getAndIncrement() + suffix;
        RESTService.GetUploadTokenResp resp = RESTService.GetUploadTokenResp.newBuilder()
                .setToken(QiniuStore.issueToken(key))
                .setKey(key)
                .setHost(QiniuStore.downloadHost())
                .build();
        return ok(resp, key(user));
    }

    /** The groups the user is a member of. */
    private static RESTBase.RESTBaseResultModel allGroups(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        aesData(request, user, RESTGroup.GetAllGroupReq.parser());
        RESTGroup.GetAllGroupResp.Builder resp = RESTGroup.GetAllGroupResp.newBuilder();
        for (Groups.Group group : Groups.ofUser(user.id)) {
            resp.addGroupList(RESTGroup.SimpleGroupInfo.newBuilder()
                    .setGroupId(group.id)
                    .setName(group.name)
                    .setIcon(group.icon));
        }
        return ok(resp.build(), key(user));
    }

    /** Data RSA-encrypted, token as usual; the balance in fen, AES-encrypted. */
    private static RESTBase.RESTBaseResultModel account(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        rsaData(request, RESTAccount.GetAccountReq.parser());
        long balance;
        synchronized (user) {
            balance = user.balance;
        }
        return ok(RESTAccount.GetAccountResp.newBuilder().setBalance(balance).build(), key(user));
    }

    /** The request names no amount and no account, so nothing is paid out; it is only logged. */
    private static RESTBase.RESTBaseResultModel withdraw(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        aesData(request, user, RESTAccount.AccountWithdrawReq.parser());
        System.out.println("[stub] withdraw request from user " + user.id + ": nothing paid out (no payout here)");
        return ok(RESTAccount.AccountWithdrawResp.newBuilder().build(), key(user));
    }

    /** A WeChat Pay order for the amount (fen), left unpaid. */
    private static RESTBase.RESTBaseResultModel microPay(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTAccount.MicroPayReq req = aesData(request, user, RESTAccount.MicroPayReq.parser());
        if (req.getAmount() <= 0) {
            throw new Refusal(CODE_BAD_AMOUNT, "金额错误");
        }
        String prepayId = "wx" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%08d", NEXT_NUMBER.getAndIncrement());
        String nonce = randomHex(16);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String pack = "Sign=WXPay";
        String signed = "appid=" + WECHAT_APP_ID + "&noncestr=" + nonce + "&package=" + pack + "&partnerid=" + WECHAT_PARTNER_ID
                + "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + WECHAT_API_KEY;
        System.out.println("[stub] wechat order " + prepayId + " for user " + user.id + ": " + req.getAmount() + " fen, unpaid");
        RESTAccount.MicroPayResp resp = RESTAccount.MicroPayResp.newBuilder()
                .setPartnerid(WECHAT_PARTNER_ID)
                .setPrepayid(prepayId)
                .setPackage(pack)
                .setNoncestr(nonce)
                .setTimestamp(timestamp)
                .setSign(md5Hex(signed).toUpperCase(Locale.ROOT))
                .build();
        return ok(resp, key(user));
    }

    /** An Alipay app-pay order string for the amount (fen), signed (RSA2) with the backend's key, left unpaid. */
    private static RESTBase.RESTBaseResultModel aliPay(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTAccount.AliPayReq req = aesData(request, user, RESTAccount.AliPayReq.parser());
        if (req.getAmount() <= 0) {
            throw new Refusal(CODE_BAD_AMOUNT, "金额错误");
        }
        String tradeNo = "ali" + System.currentTimeMillis() + NEXT_NUMBER.getAndIncrement();
        String bizContent = "{\"out_trade_no\":\"" + tradeNo + "\",\"total_amount\":\""
                + String.format(Locale.ROOT, "%d.%02d", req.getAmount() / 100, req.getAmount() % 100)
                + "\",\"subject\":\"余额充值\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        String[][] params = {
                {"app_id", ALIPAY_APP_ID},
                {"biz_content", bizContent},
                {"charset", "utf-8"},
                {"method", "alipay.trade.app.pay"},
                {"sign_type", "RSA2"},
                {"timestamp", timestamp},
                {"version", "1.0"},
        };
        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (String[] p : params) {
            if (plain.length() > 0) {
                plain.append('&');
                encoded.append('&');
            }
            plain.append(p[0]).append('=').append(p[1]);
            encoded.append(p[0]).append('=').append(urlEncode(p[1]));
        }
        encoded.append("&sign=").append(urlEncode(sign(plain.toString())));
        System.out.println("[stub] alipay order " + tradeNo + " for user " + user.id + ": " + req.getAmount() + " fen, unpaid");
        return ok(RESTAccount.AliPayResp.newBuilder().setOrderStr(encoded.toString()).build(), key(user));
    }

    /** The catalog by id, page (from 0) of size. */
    private static RESTBase.RESTBaseResultModel songList(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTLive.GetSongListReq req = aesData(request, user, RESTLive.GetSongListReq.parser());
        List<RESTLive.SongRecord> page = page(SONGS, req.getPage(), req.getSize());
        return ok(RESTLive.GetSongListResp.newBuilder().addAllSongList(page).build(), key(user));
    }

    /** Songs whose name or artist contains the text (case-insensitive), paged as the list. */
    private static RESTBase.RESTBaseResultModel searchSong(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTLive.SearchSongReq req = aesData(request, user, RESTLive.SearchSongReq.parser());
        String text = req.getSearchContent().trim().toLowerCase(Locale.ROOT);
        List<Song> found = new ArrayList<>();
        for (Song song : SONGS) {
            if (song.name.toLowerCase(Locale.ROOT).contains(text) || song.artist.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(song);
            }
        }
        List<RESTLive.SongRecord> page = page(found, req.getPage(), req.getSize());
        return ok(RESTLive.SearchSongResp.newBuilder().addAllSongList(page).build(), key(user));
    }

    /** A new invitation for the group, its URL in the reply. */
    private static RESTBase.RESTBaseResultModel createInvitation(RESTBase.RESTBASERequestModel request) throws Refusal {
        Users.User user = user(request);
        RESTGroup.CreateInvitationReq req = aesData(request, user, RESTGroup.CreateInvitationReq.parser());
        String id = Long.toString(NEXT_NUMBER.getAndIncrement()) + randomHex(4);
        INVITATIONS.put(id, req.getContent());
        String url = baseUrl() + "invite/" + id;
        System.out.println("[stub] invitation " + url + " by user " + user.id + " for group " + req.getGroupId());
        return ok(RESTGroup.CreateInvitationResp.newBuilder().setUrl(url).build(), key(user));
    }

    // ---- envelopes --------------------------------------------------------------------------------

    /** The user the RSA-encrypted decimal id in token names, who must hold a key from login. */
    private static Users.User user(RESTBase.RESTBASERequestModel request) throws Refusal {
        if (request.getToken().isEmpty()) {
            throw new Refusal(CODE_BAD_TOKEN, "登录已失效，请重新登录");
        }
        long id;
        try {
            id = Long.parseLong(new String(StubServers.rsaDecrypt(request.getToken().toByteArray()), StandardCharsets.US_ASCII).trim());
        } catch (Exception e) {
            throw new Refusal(CODE_BAD_TOKEN, "登录已失效，请重新登录");
        }
        Users.User user = Users.byId(id);
        if (user == null || user.aesKey == null) {
            throw new Refusal(CODE_BAD_TOKEN, "登录已失效，请重新登录");
        }
        return user;
    }

    private static <T> T rsaData(RESTBase.RESTBASERequestModel request, Parser<T> parser) throws Refusal {
        try {
            return parser.parseFrom(StubServers.rsaDecrypt(request.getData().toByteArray()));
        } catch (Exception e) {
            throw new Refusal(CODE_BAD_REQUEST, "请求无法解析");
        }
    }

    private static <T> T aesData(RESTBase.RESTBASERequestModel request, Users.User user, Parser<T> parser) throws Refusal {
        try {
            return parser.parseFrom(AESUtils.decrypt(request.getData().toByteArray(), key(user)));
        } catch (Exception e) {
            throw new Refusal(CODE_BAD_REQUEST, "请求无法解析");
        }
    }

    /** Success, with resp (if any) AES-encrypted under key. */
    private static RESTBase.RESTBaseResultModel ok(MessageLite resp, byte[] key) throws Refusal {
        RESTBase.RESTBaseResultModel.Builder result = RESTBase.RESTBaseResultModel.newBuilder().setCode(0).setMsg("success");
        if (resp != null) {
            try {
                result.setData(ByteString.copyFrom(AESUtils.encrypt(resp.toByteArray(), key)));
            } catch (Exception e) {
                throw new Refusal(CODE_BAD_KEY, "密钥无效");
            }
        }
        return result.build();
    }

    private static byte[] key(Users.User user) throws Refusal {
        String text = user.aesKey;
        byte[] key = text == null ? null : decodeKey(text);
        if (key == null) {
            throw new Refusal(CODE_BAD_TOKEN, "登录已失效，请重新登录");
        }
        return key;
    }

    /** The raw AES key from the Base64 text the client sent, or null when it is no AES key. */
    static byte[] decodeKey(String text) {
        try {
            byte[] key = Base64.getMimeDecoder().decode(text);
            return key.length == 16 || key.length == 24 || key.length == 32 ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static RESTUser.UserInfo userInfo(Users.User user) {
        RESTUser.Gender sex = RESTUser.Gender.forNumber(user.sex);
        return RESTUser.UserInfo.newBuilder()
                .setUserId(user.id)
                .setNickname(user.name)
                .setPhone(user.phone)
                .setSex(sex == null ? RESTUser.Gender.GENDER_UNKNOWN : sex)
                .setAvatar(user.avatar)
                .setPushCode(user.pushCode)
                .setInfoStatus(user.name.isEmpty()
                        ? RESTUser.UserInfoStatus.USER_INFO_STATUS_INCOMPLETE
                        : RESTUser.UserInfoStatus.USER_INFO_STATUS_COMPLETE)
                .build();
    }

    // ---- songs, invitations -----------------------------------------------------------------------

    private static final class Song {
        final long id;
        final String name;
        final String artist;
        final String[] lines;

        Song(long id, String name, String artist, String[] lines) {
            this.id = id;
            this.name = name;
            this.artist = artist;
            this.lines = lines;
        }

        RESTLive.SongRecord record() {
            return RESTLive.SongRecord.newBuilder()
                    .setId(id)
                    .setName(name)
                    .setArtist(artist)
                    .setLrcUrl(baseUrl() + "lrc/" + id + ".lrc")
                    .build();
        }

        /** One line every 5 s after a 3 s intro, twice over. */
        String lrc() {
            StringBuilder b = new StringBuilder();
            b.append("[ti:").append(name).append("]\n[ar:").append(artist).append("]\n");
            int seconds = 3;
            for (int round = 0; round < 2; round++) {
                for (String line : lines) {
                    b.append(String.format(Locale.ROOT, "[%02d:%02d.00]", seconds / 60, seconds % 60)).append(line).append('\n');
                    seconds += 5;
                }
            }
            return b.toString();
        }
    }

    private static void song(long id, String name, String artist, String... lines) {
        SONGS.add(new Song(id, name, artist, lines));
    }

    /** The catalog's record of a song, or null (the IM stand-in's song sync reads it). */
    static RESTLive.SongRecord songRecord(long id) {
        Song song = songById(Long.toString(id));
        return song == null ? null : song.record();
    }

    private static Song songById(String id) {
        for (Song song : SONGS) {
            if (Long.toString(song.id).equals(id)) {
                return song;
            }
        }
        return null;
    }

    private static List<RESTLive.SongRecord> page(List<Song> songs, int page, int size) {
        int pageSize = size <= 0 ? DEFAULT_PAGE_SIZE : Math.min(size, MAX_PAGE_SIZE);
        List<RESTLive.SongRecord> records = new ArrayList<>();
        if (page < 0) {
            return records;
        }
        long from = (long) page * pageSize;
        for (long i = from; i < songs.size() && i < from + pageSize; i++) {
            records.add(songs.get((int) i).record());
        }
        return records;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    // ---- helpers ----------------------------------------------------------------------------------

    private static String sign(String plain) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(StubServers.keyPair().getPrivate());
            signature.update(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return hex(data);
    }

    private static String hex(byte[] data) {
        StringBuilder b = new StringBuilder();
        for (byte d : data) {
            b.append(String.format(Locale.ROOT, "%02x", d & 0xff));
        }
        return b.toString();
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
