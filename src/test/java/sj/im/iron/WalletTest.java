package sj.im.iron;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.im.MainActivity;
import sj.im.iron.login.activity.LoginActivity;
import sj.im.iron.login.activity.SplashActivity;
import sj.im.iron.login.activity.WelcomeActivity;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.stub.QiniuStore;
import sj.im.iron.stub.RestServer;
import sj.im.iron.stub.Users;
import sj.im.iron.user.SetUserNameActivity;
import sj.im.iron.user.UpDateUserDetailActivity;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.SPUtils;
import sj.im.iron.wallet.activity.BalanceActivity;
import sj.im.iron.wallet.activity.QuestionActivity;
import sj.im.iron.wallet.activity.RechargeActivity;
import sj.im.iron.wxapi.WXPayEntryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The profile and the wallet, through the real screens and the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * Same prefix as PushTest; the four-digit suffixes here differ, so the two classes never share
     * a backend user.
     */
    private static final String PHONE = "1390006";

    /** A fresh default EventBus and click debounce per test (see HomeTest). */
    @Before
    public void freshProcess() throws Exception {
        // Needed before each test because Robolectric drops the main looper's queue between tests,
        // which would leave MAIN subscribers and the debounce stuck.
        Screens.freshProcess();
    }

    // ---- profile -------------------------------------------------------------------------------

    @Test
    public void profileFromHomeShowsNameSexAndBalance() throws Exception {
        Session.signIn(PHONE + "0001", "老王", 12345);
        MainActivity main = Screens.launch(MainActivity.class);
        main.findViewById(R.id.btn_profile).performClick();
        Activity profile = Screens.next();
        assertTrue(profile instanceof UpDateUserDetailActivity);

        TextView balance = profile.findViewById(R.id.tv_balance);
        // The balance comes from the backend after the screen opens, so it is polled; 12345 fen is
        // expected as "¥123.45元".
        Screens.waitFor("the balance", () -> "¥123.45元".equals(balance.getText().toString()));
        assertEquals("老王", text(profile, R.id.tv_name));
        // "男" follows from the sex 1 that Session.signIn stores.
        assertEquals("男", text(profile, R.id.tv_sex));
    }

    /** Signed in by an earlier run of the app: the stored key is not this process's Constans.KEY. */
    @Test
    public void nameChangeIsSavedAndShown_afterARestart() throws Exception {
        Users.User user = Session.signIn(PHONE + "0002", "老王", 0);
        // A newly generated key, written to the preferences and the backend user alike, so the
        // save only succeeds if the app encrypts with the stored key rather than Constans.KEY.
        String earlierKey = Base64.encodeBase64String(AESUtils.initSecretKey());
        SPUtils.putString(BaseApplication.getContext(), SPManager.SP_USER_FILE_NAME, SPManager.USER_AES, earlierKey);
        user.aesKey = earlierKey;

        // An own controller so the profile can be paused while the name screen covers it and
        // resumed afterwards.
        ActivityController<UpDateUserDetailActivity> profile = Robolectric.buildActivity(UpDateUserDetailActivity.class).setup();
        profile.get().findViewById(R.id.rl_name).performClick();
        profile.pause();
        Activity setName = Screens.next();
        assertTrue(setName instanceof SetUserNameActivity);
        assertEquals("老王", text(setName, R.id.et_name));

        ((EditText) setName.findViewById(R.id.et_name)).setText("铁子");
        setName.findViewById(R.id.tv_right_last).performClick();
        Screens.waitFor("the name saved", setName::isFinishing);
        assertEquals("更新信息成功", ShadowToast.getTextOfLatestToast());
        // The stub backend's user changed, not only the screen.
        assertEquals("铁子", user.name);
        // Resuming is when the profile is expected to show the new name.
        profile.resume();
        assertEquals("铁子", text(profile.get(), R.id.tv_name));
    }

    @Test
    public void sexChosenInTheBottomDialog() throws Exception {
        Users.User user = Session.signIn(PHONE + "0003", "老王", 0);
        UpDateUserDetailActivity profile = Screens.launch(UpDateUserDetailActivity.class);
        profile.findViewById(R.id.rl_sex).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // tv_nv chooses female; the dialog closes at once and the save goes on in the background.
        dialog.findViewById(R.id.tv_nv).performClick();
        assertFalse(dialog.isShowing());
        Screens.waitFor("the sex saved", () -> user.sex == RESTUser.Gender.FEMALE_VALUE);
        assertEquals("女", text(profile, R.id.tv_sex));
        // The stored sex goes from 1 after sign-in to 2.
        assertEquals(2, SPManager.getUserSex(profile));
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndSaved() throws Exception {
        Users.User user = Session.signIn(PHONE + "0004", "老王", 0);
        UpDateUserDetailActivity profile = Screens.launch(UpDateUserDetailActivity.class);
        ShadowActivity shadow = Shadows.shadowOf(profile);
        // Polled because the profile asks for the upload token in onCreate, and the avatar upload
        // needs it.
        Screens.waitFor("the upload token", () -> !SPManager.getQiniuHost().isEmpty());   // the upload token asked in onCreate

        profile.findViewById(R.id.rl_avatar).performClick();
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // Grants in the shadow application and delivers the result by hand; the result array holds
        // two entries, one per permission the test expects to be asked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        profile.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_takePhoto).performClick();

        // the camera writes the photo where the app asked, then the crop app crops it in place
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // The path the app asked the camera to write to, in its external cache.
        File photo = new File(profile.getExternalCacheDir(), "user_photo.jpg");
        // Fixed bytes written as the photo; the last assertion expects the uploaded file to hold
        // exactly these bytes.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        }
        // The camera returns no data, so the app has to read the photo from the file it named.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop writes over the same file it reads.
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra("output"));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Screens.waitFor("the avatar saved", () -> !user.avatar.isEmpty());
        assertTrue(user.avatar.startsWith(QiniuStore.downloadHost()));
        assertEquals(user.avatar, SPManager.getUserAvatar(profile));
        // The avatar URL is the download host followed by the key under which the store holds the
        // file.
        assertArrayEquals(jpeg, QiniuStore.file(user.avatar.substring(QiniuStore.downloadHost().length())));
    }

    @Test
    public void logoutClearsTheKeyAndDataThenTheNextLaunchShowsLogin() throws Exception {
        Session.signIn(PHONE + "0005", "老王", 0);
        UpDateUserDetailActivity profile = Screens.launch(UpDateUserDetailActivity.class);
        Screens.waitFor("the balance", () -> text(profile, R.id.tv_balance).startsWith("¥"));
        // A file in the app's files directory, used to check that logout deletes app data.
        File kept = new File(profile.getFilesDir(), "chat.cache");
        assertTrue(kept.createNewFile());
        File photo = new File(profile.getExternalCacheDir(), "user_photo.jpg");   // this account's cropped avatar
        assertTrue(photo.createNewFile());

        profile.findViewById(R.id.rl_login_out).performClick();
        // An empty string is what the test expects back once the key is cleared.
        assertEquals("", SPManager.getAesString());
        assertFalse(kept.exists());
        assertFalse("the next account must not see this avatar", photo.exists());
        assertTrue(profile.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Screens.launch(SplashActivity.class);
        Screens.idle(1000);
        Activity next = Screens.next();
        // Either the carousel or Login may come first after logout; only Login as the final screen
        // is required.
        if (next instanceof WelcomeActivity) {
            next.findViewById(R.id.btn_login).performClick();
            next = Screens.next();
        }
        assertTrue(next instanceof LoginActivity);
        Screens.idle(0);
        // Runs posted work first, so a Login that closed itself straight away would show here.
        assertFalse("stays on login", next.isFinishing());
    }

    /** No AES key stored (as a logout leaves it): the profile still opens; no upload token is asked for. */
    @Test
    public void profileOpensWithoutAStoredKey() throws Exception {
        Session.signIn(PHONE + "0010", "老王", 0);
        // Leaves the user signed in but with no key, which logout is checked to leave behind.
        SPManager.clearAES();
        UpDateUserDetailActivity profile = Screens.launch(UpDateUserDetailActivity.class);
        assertEquals("老王", text(profile, R.id.tv_name));
        assertFalse(profile.isFinishing());
    }

    // ---- wallet --------------------------------------------------------------------------------

    @Test
    public void balanceShowsTheServerBalance_faqOpens() throws Exception {
        Users.User user = Session.signIn(PHONE + "0006", "老王", 8800);
        UpDateUserDetailActivity profile = Screens.launch(UpDateUserDetailActivity.class);
        // 8800 fen is expected as "¥88.0元" on the profile.
        Screens.waitFor("the balance", () -> text(profile, R.id.tv_balance).equals("¥88.0元"));
        // Credits 1200 fen, so the backend holds 10000 fen while the profile still shows 88.0.
        assertTrue(RestServer.creditForTest(user.id, 1200));   // a recharge since the profile loaded
        profile.findViewById(R.id.rl_balance).performClick();
        Activity balance = Screens.next();
        assertTrue(balance instanceof BalanceActivity);

        TextView money = balance.findViewById(R.id.tv_money);
        // The balance screen counts up to the new figure; a second on the clock lets the animation
        // reach "¥100.00".
        Screens.idle(1000);   // the count-up from the profile's balance
        Screens.waitFor("the count-up", () -> money.getText().toString().equals("¥100.00"));

        balance.findViewById(R.id.rl_chongzhi).performClick();
        Activity faq = Screens.next();
        assertTrue(faq instanceof QuestionActivity);
        assertTrue(Screens.texts(faq).contains("如何充值？"));
    }

    /** A balance under one yuan keeps its leading zero. */
    @Test
    public void balanceUnderOneYuan() throws Exception {
        Session.signIn(PHONE + "0011", "老王", 50);
        // An empty Bundle brings no starting figure, so the count begins from nothing; 50 fen is
        // expected as "¥0.50".
        Activity balance = Screens.launch(BalanceActivity.class, new Intent().putExtras(new Bundle()));
        TextView money = balance.findViewById(R.id.tv_money);
        Screens.idle(1000);   // the count-up from nothing
        Screens.waitFor("the count-up", () -> money.getText().toString().equals("¥0.50"));
    }

    /** No WeChat app here: the order is made and handed to the WeChat SDK, nothing is paid. */
    @Test
    public void wechatRechargeStaysUnpaid() throws Exception {
        Users.User user = Session.signIn(PHONE + "0007", "老王", 500);
        RechargeActivity recharge = openRechargeFromBalance();
        Dialog pay = payWithWechat(recharge, 1);

        // The order was made on the backend: the "pay" log holds a prepayid starting "wx".
        assertTrue(ShadowLog.getLogsForTag("pay").get(0).msg.contains("prepayid: \"wx"));
        // the real WeChat SDK got the PayReq and, with no WeChat app on the phone, sent nothing
        boolean refused = false;
        // The SDK logs under its own tag; any entry starting "sendReq failed" shows it refused to
        // hand over the request.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            refused |= item.msg.startsWith("sendReq failed");
        }
        assertTrue(refused);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        deliverWechatResult(PayResp.ErrCode.ERR_USER_CANCEL);
        // Long enough for any delayed closing to run, after which the screen is checked to stay
        // open with the balance unchanged at 500.
        Screens.idle(3500);
        assertEquals(500, user.balance);
        assertEquals(View.GONE, pay.findViewById(R.id.rl_hide).getVisibility());
        assertFalse(recharge.isFinishing());
    }

    /** Only a test may pay: it credits the order and delivers WeChat's success result. */
    @Test
    public void paidWechatResultShowsTheNewBalance() throws Exception {
        Users.User user = Session.signIn(PHONE + "0008", "老王", 500);
        RechargeActivity recharge = openRechargeFromBalance();
        Dialog pay = payWithWechat(recharge, 2);

        // 500 + 5000 fen gives 5500 fen, shown as "55.0元" in the dialog.
        assertTrue(RestServer.creditForTest(user.id, 5000));
        deliverWechatResult(PayResp.ErrCode.ERR_OK);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rl_hide).getVisibility());
        TextView now = pay.findViewById(R.id.tv_money_now);
        Screens.waitFor("the new balance", () -> now.getText().toString().equals("目前你账户的余额为: 55.0元"));
        // After three more seconds the dialog is expected closed and the recharge screen finished.
        Screens.idle(3000);
        assertFalse(pay.isShowing());
        assertTrue(recharge.isFinishing());
    }

    @Test
    public void freeAmountChecks() {
        Session.signIn(PHONE + "0009", "老王", 0);
        RechargeActivity recharge = Screens.launch(RechargeActivity.class);
        EditText amount = recharge.findViewById(R.id.et);
        View next = recharge.findViewById(R.id.btn_next);
        assertFalse(next.isEnabled());

        // Typed one character at a time, as a keyboard does; 0.5 yuan is under the 1-yuan minimum,
        // so the button stays off.
        type(amount, "0.5");
        assertFalse("below 1 yuan", next.isEnabled());
        amount.setText("");
        type(amount, "12.345");
        // The third decimal is refused, so "12.345" ends as "12.34".
        assertEquals("two decimals at most", "12.34", amount.getText().toString());
        assertTrue(next.isEnabled());
        amount.setText("");
        type(amount, "1.2.");
        assertEquals("a second point is refused", "1.2", amount.getText().toString());
        amount.setText("");
        assertFalse(next.isEnabled());
        type(amount, ".");
        // A leading point becomes "0.".
        assertEquals("0.", amount.getText().toString());
        amount.setText("");
        type(amount, "2.1");
        next.performClick();
        // "2.1" is expected in the dialog as "¥2.1 元".
        assertEquals("rounded to the fen", "¥2.1 元", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_money)).getText().toString());

        // the shortfall a group's join dialog sends along, in fen
        Intent shortfall = new Intent().putExtras(bundleWithLong("data", 1250));
        RechargeActivity topUp = Screens.launch(RechargeActivity.class, shortfall);
        assertEquals("12.5", text(topUp, R.id.et));
        assertTrue(topUp.findViewById(R.id.btn_next).isEnabled());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static RechargeActivity openRechargeFromBalance() {
        // An empty Bundle is passed as the screen's extras, as in balanceUnderOneYuan.
        Activity balance = Screens.launch(BalanceActivity.class, new Intent().putExtras(new Bundle()));
        balance.findViewById(R.id.btn_chongzhi).performClick();
        return (RechargeActivity) Screens.next();
    }

    /** Picks the preset at index of the first row (10/20/50 yuan), opens the dialog, pays by WeChat. */
    private static Dialog payWithWechat(RechargeActivity recharge, int preset) throws Exception {
        ((CheckBox) ((LinearLayout) recharge.findViewById(R.id.ll_cb1)).getChildAt(preset)).performClick();
        // Index 1 means 20 yuan; any other index is taken as 50, so only 1 and 2 fit these
        // assertions.
        String yuan = preset == 1 ? "20.0" : "50.0";
        assertEquals(yuan, text(recharge, R.id.et));
        recharge.findViewById(R.id.btn_next).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertEquals("¥" + yuan + " 元", ((TextView) pay.findViewById(R.id.tv_money)).getText().toString());

        CheckBox wechat = pay.findViewById(R.id.cb_weixin);
        // WeChat starts ticked, so this first click unticks it and the confirm below must do
        // nothing.
        wechat.performClick();
        assertFalse(wechat.isChecked());
        pay.findViewById(R.id.tv_sure).performClick();
        Screens.idle(500);
        assertTrue("nothing without WeChat ticked", ShadowLog.getLogsForTag("pay").isEmpty());
        wechat.performClick();
        pay.findViewById(R.id.tv_sure).performClick();
        // The WeChat request is made in the background, so the "pay" log is polled.
        Screens.waitFor("the WeChat pay request", () -> !ShadowLog.getLogsForTag("pay").isEmpty());
        return pay;
    }

    /** What the WeChat app sends back: its pay result, opening the app's wxapi.WXPayEntryActivity. */
    private static void deliverWechatResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String sender = "com.tencent.mm";
        // The same sdkVersion and sender go into the extras and into the call that fills the
        // checksum extra, so these three extras stay consistent with each other.
        int sdkVersion = 638058496;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class)
                .putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", sender)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(null, sdkVersion, sender));
        // The entry activity is expected to handle the result and finish itself.
        Activity result = Screens.launch(WXPayEntryActivity.class, intent);
        assertTrue("the result screen closes itself", result.isFinishing());
    }

    private static void type(EditText editText, String text) {
        for (char c : text.toCharArray()) {
            // Appending to the Editable runs the field's filters and watchers on each character,
            // one keystroke at a time.
            editText.getText().append(c);
        }
    }

    private static Bundle bundleWithLong(String key, long value) {
        Bundle bundle = new Bundle();
        bundle.putLong(key, value);
        return bundle;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
