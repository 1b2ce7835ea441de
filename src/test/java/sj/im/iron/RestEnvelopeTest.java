package sj.im.iron;

import com.google.protobuf.ByteString;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;

import org.apaches.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.Constans;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.http.HttpResponse;
import sj.im.iron.http.service.AccountApiService;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTService;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.qiniu.QiNiuManager;
import sj.im.iron.stub.RestServer;
import sj.im.iron.stub.Users;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.RSAUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3: the REST envelopes E1–E4 as the app builds them (RSAUtils, AESUtils, SPManager's key,
 * ApiModule, the http/ stack), the Qiniu upload and download, and the refusals the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RestEnvelopeTest {

    /** E1: RSA data, no token; the login reply comes back under the AES key the client sent. */
    @Test
    public void e1_rsaWithoutToken_smsCodeThenLoginReplyUnderClientKey() throws Exception {
        Host.start();
        String phone = "13900000101";
        RESTBase.RESTBaseResultModel sent = await(ApiModule.getApiManager().sendSmsCode(rsa(
                RESTUser.SendVerificationCodeReq.newBuilder().setPhone(phone)
                        .setType(RESTUser.VerificationCodeType.USER_LOGIN).build().toByteArray(), null)));
        assertEquals(0, sent.getCode());
        assertEquals("验证码已发送", sent.getMsg());
        String code = RestServer.smsCodeFor(phone);
        assertNotNull(code);

        RESTBase.RESTBaseResultModel login = await(ApiModule.getApiManager().login(rsa(
                RESTUser.LoginReq.newBuilder().setPhone(phone).setSmsCode(code)
                        .setKey(ByteString.copyFrom(Base64.encodeBase64(Constans.KEY))).build().toByteArray(), null)));
        assertEquals(0, login.getCode());
        RESTUser.UserInfo user = RESTUser.LoginResp.parseFrom(AESUtils.decrypt(login.getData().toByteArray(), Constans.KEY)).getUser();
        assertEquals(phone, user.getPhone());
        assertEquals(Users.byPhone(phone).id, user.getUserId());
    }

    /** E2 (AES under the stored key + RSA token): an upload token; the Qiniu upload then downloads by its URL. */
    @Test
    public void e2_aesWithToken_uploadTokenThenQiniuUploadDownloadsByUrl() throws Exception {
        Users.User user = Session.signIn("13900000102", "七牛", 0);
        RESTBase.RESTBaseResultModel reply = await(ApiModule.getApiManager().getQiNiu(aes(
                RESTService.GetUploadTokenReq.newBuilder().setType(RESTService.UploadTokenType.MSG_IMG).build().toByteArray(),
                SPManager.getAes(), user.id)));
        assertEquals(0, reply.getCode());
        RESTService.GetUploadTokenResp token = RESTService.GetUploadTokenResp.parseFrom(AESUtils.decrypt(reply.getData().toByteArray(), SPManager.getAes()));

        byte[] file = "a picture's bytes".getBytes(StandardCharsets.UTF_8);
        final AtomicReference<ResponseInfo> done = new AtomicReference<>();
        final AtomicReference<String> storedKey = new AtomicReference<>();
        QiNiuManager.saveData(file, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                storedKey.set(key);
                done.set(info);
            }
        });
        Screens.waitFor("the upload", () -> done.get() != null);
        assertTrue(String.valueOf(done.get()), done.get().isOK());
        assertEquals(token.getKey(), storedKey.get());

        byte[] downloaded = ApiModule.getApiManager().downloadQiNiuFile(token.getHost() + storedKey.get()).blockingFirst().bytes();
        assertArrayEquals(file, downloaded);
    }

    /** E3: RSA data with the token; the balance comes back under the stored AES key. */
    @Test
    public void e3_rsaDataWithToken_balanceUnderAes() throws Exception {
        Users.User user = Session.signIn("13900000103", "余额", 4321);
        RESTBase.RESTBaseResultModel reply = await(ApiModule.getApiManager().getUserBalance(
                rsa(RESTAccount.GetAccountReq.newBuilder().build().toByteArray(), user.id)));
        assertEquals(0, reply.getCode());
        assertEquals(4321, RESTAccount.GetAccountResp.parseFrom(AESUtils.decrypt(reply.getData().toByteArray(), SPManager.getAes())).getBalance());
    }

    /** E4: AccountApiService.withraw, enveloped by EncryptionInterceptor, returns its parsed HttpResponse. */
    @Test
    public void e4_withrawThroughInterceptor_returnsParsedHttpResponse() throws Exception {
        Session.signIn("13900000104", "提现", 100);
        HttpResponse response = await(new AccountApiService().withraw(RESTAccount.AccountWithdrawReq.newBuilder().build(),
                RxLifecycle.<RESTBase.RESTBaseResultModel, Integer>bind(PublishSubject.<Integer>create())));
        assertEquals(0, response.mCode);
        assertTrue(response.mData instanceof RESTAccount.AccountWithdrawResp);
    }

    /** A token naming no logged-in user is refused with a code and msg, on the E2 path and through the http/ stack. */
    @Test
    public void unknownToken_isRefusedWithCodeAndMsg() throws Exception {
        Session.signIn("13900000105", "过期", 0);
        long unknownId = 987654321L;
        RESTBase.RESTBaseResultModel reply = await(ApiModule.getApiManager().updateUser(aes(
                RESTUser.UpdateUserInfoReq.newBuilder().build().toByteArray(), SPManager.getAes(), unknownId)));
        assertEquals(RestServer.CODE_BAD_TOKEN, reply.getCode());
        assertEquals("登录已失效，请重新登录", reply.getMsg());

        SPManager.saveUserId(BaseApplication.getContext(), unknownId);
        HttpResponse response = await(new AccountApiService().withraw(RESTAccount.AccountWithdrawReq.newBuilder().build(),
                RxLifecycle.<RESTBase.RESTBaseResultModel, Integer>bind(PublishSubject.<Integer>create())));
        assertEquals(RestServer.CODE_BAD_TOKEN, response.mCode);
        assertEquals("登录已失效，请重新登录", response.mMsg);
    }

    /** Data the backend can't decrypt (a key it never got, or AES where RSA belongs) is refused with a code and msg. */
    @Test
    public void undecryptableData_isRefusedWithCodeAndMsg() throws Exception {
        Users.User user = Session.signIn("13900000106", "乱码", 0);
        byte[] otherKey = AESUtils.initSecretKey();
        RESTBase.RESTBaseResultModel reply = await(ApiModule.getApiManager().getQiNiu(aes(
                RESTService.GetUploadTokenReq.newBuilder().setType(RESTService.UploadTokenType.INFO_SETTING).build().toByteArray(),
                otherKey, user.id)));
        assertEquals(RestServer.CODE_BAD_REQUEST, reply.getCode());
        assertEquals("请求无法解析", reply.getMsg());
        assertTrue(reply.getData().isEmpty());

        RESTBase.RESTBaseResultModel e1 = await(ApiModule.getApiManager().sendSmsCode(
                RESTBase.RESTBASERequestModel.newBuilder().setClientTag("ANDROID")
                        .setData(ByteString.copyFrom(AESUtils.encrypt("13900000106".getBytes(StandardCharsets.UTF_8), otherKey)))
                        .build().toByteArray()));
        assertEquals(RestServer.CODE_BAD_REQUEST, e1.getCode());
        assertNull(RestServer.smsCodeFor("13900000106"));
    }

    // ---------------------------------------------------------------------------------------------

    /** RESTBASERequestModel{RSA(data), "ANDROID"[, RSA(user id)]}, as LoginActivity and BalanceActivity build it. */
    private static byte[] rsa(byte[] data, Long userId) throws Exception {
        RESTBase.RESTBASERequestModel.Builder model = RESTBase.RESTBASERequestModel.newBuilder()
                .setData(ByteString.copyFrom(RSAUtils.encrypt(data))).setClientTag("ANDROID");
        if (userId != null) {
            model.setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(userId).getBytes())));
        }
        return model.build().toByteArray();
    }

    /** RESTBASERequestModel{AES(data, key), RSA(user id), "Android"}, as UserDetailActivity builds it. */
    private static byte[] aes(byte[] data, byte[] key, long userId) throws Exception {
        return RESTBase.RESTBASERequestModel.newBuilder()
                .setData(ByteString.copyFrom(AESUtils.encrypt(data, key)))
                .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(userId).getBytes())))
                .setClientTag("Android")
                .build().toByteArray();
    }

    /** The first item of a call whose result is delivered on the main looper, running it meanwhile. */
    static <T> T await(ObservableSource<T> source) throws Exception {
        final AtomicReference<T> item = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        Observable.wrap(source).take(1).subscribe(item::set, error::set);
        Screens.waitFor("a reply", () -> item.get() != null || error.get() != null);
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return item.get();
    }
}
