/*
 * Drives the account screens under Robolectric against the stub backend in the stub package. Tests
 * type into real views, click, and return camera, gallery and crop results through ShadowActivity.
 * They then check both the stub's user records and what SPManager stored. Replies arrive
 * asynchronously, so the helpers wait with waitUntil, which reports the latest toast when it times
 * out. Started activities form one application-wide queue, so each helper takes the intent it
 * waited for off that queue.
 */
package sj.im.iron;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import sj.im.iron.base.AboutWebViewActivity;
import sj.im.iron.base.BaseWebViewActivity;
import sj.im.iron.config.Constans;
import sj.im.iron.config.SPManager;
import sj.im.iron.im.CreateGroupActivity;
import sj.im.iron.im.MainActivity;
import sj.im.iron.login.activity.AboutActivity;
import sj.im.iron.login.activity.LoginActivity;
import sj.im.iron.login.activity.SmsCodeActivity;
import sj.im.iron.login.activity.SplashActivity;
import sj.im.iron.login.activity.UserDetailActivity;
import sj.im.iron.stub.QiniuStore;
import sj.im.iron.stub.RestServer;
import sj.im.iron.stub.Users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log in with an SMS code, complete the profile, stay logged in, the agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A new user gets a code, logs in, completes the profile (camera + crop) and reaches MainActivity. */
    @Test
    public void newUser_getsCode_logsIn_completesProfile_reachesMain() throws Exception {
        Host.start();
        String phone = "13900000001";
        SmsCodeActivity sms = requestCode(phone);
        // The code is read from the stub's record for this phone, so the test never hard-codes it.
        Intent next = logIn(sms, RestServer.smsCodeFor(phone));
        // A new user has no profile yet, so login leads to UserDetailActivity instead of
        // MainActivity.
        assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
        UserDetailActivity detail = Screens.launch(UserDetailActivity.class, next);
        Users.User user = Users.byPhone(phone);
        assertEquals(user.id, SPManager.getUserId(detail));
        // The key is still empty here; the user's aesKey is expected in SPManager only after the
        // profile is saved, as the end of the test checks.
        assertEquals("", SPManager.getAesString());
        waitUntil("the upload token", () -> !SPManager.getQiniuHost().isEmpty());   // the INFO_SETTING upload token

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.rl_choosePic).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.tv_takePhoto).performClick();
        ShadowActivity shadow = Shadows.shadowOf(detail);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The file the app expects the camera to fill: user_photo.jpg in the external cache. The
        // same file is later the crop's output, as albumPick_isHandedToTheCrop also checks.
        File photo = new File(detail.getExternalCacheDir(), "user_photo.jpg");
        writeJpeg(photo, 640, 480);                                   // the camera app's shot
        // The result carries no data, so the app must continue from the file it named, not from
        // the result intent.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop's output is a file Uri, so its path is written directly as the crop app's
        // result, overwriting the camera shot.
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(out.getPath()), 300, 300);                 // the crop app's result
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(out));
        // Lets queued work finish so the crop result is handled before the form is filled.
        Screens.idle(0);

        ((EditText) detail.findViewById(R.id.et_name)).setText("小铁");
        // rb_woman is stored as sex 2, as the asserts below check.
        detail.findViewById(R.id.rb_woman).performClick();
        detail.findViewById(R.id.tv_save).performClick();
        // The next screen and the success toast come only after the upload and the profile update.
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("上传信息成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小铁", user.name);
        assertEquals(2, user.sex);
        // The avatar URL is the store's download host plus the object key. Removing the host gives
        // the key, whose bytes must match user_photo.jpg as it is now, which is the crop output
        // that overwrote the camera shot.
        String key = user.avatar.substring(QiniuStore.downloadHost().length());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), QiniuStore.file(key));
        assertEquals("小铁", SPManager.getUserName(detail));
        assertEquals(2, SPManager.getUserSex(detail));
        assertEquals(user.aesKey, SPManager.getAesString());
        Screens.idle(0);
        // The profile screen finishes after opening MainActivity.
        assertTrue(detail.isFinishing());
    }

    /** The profile's album branch: a picture picked from the gallery (no file behind its Uri) is copied and handed to the crop. */
    @Test
    public void albumPick_isHandedToTheCrop() throws Exception {
        // Signed in through Session instead of the SMS screens, which this test does not cover.
        Session.signIn("13900000007", "", 0);
        UserDetailActivity detail = Screens.launch(UserDetailActivity.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.rl_choosePic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_album).performClick();
        ShadowActivity shadow = Shadows.shadowOf(detail);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File shot = new File(detail.getCacheDir(), "gallery.jpg");
        writeJpeg(shot, 400, 400);
        // A content Uri with no file behind it. The shadow resolver serves the gallery file's
        // bytes for it, so the app must read through the resolver.
        Uri picked = Uri.parse("content://media/external/images/media/42");
        Shadows.shadowOf(detail.getContentResolver()).registerInputStream(picked, new FileInputStream(shot));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop receives a FileProvider Uri for a copy in the external cache, not the gallery
        // Uri. The copy's file name is that Uri's last path segment.
        assertEquals("sj.im.iron.fileprovider", crop.getData().getAuthority());
        File copy = new File(detail.getExternalCacheDir(), crop.getData().getLastPathSegment());
        assertArrayEquals(Files.readAllBytes(shot.toPath()), Files.readAllBytes(copy.toPath()));
        // The crop writes to the same user_photo.jpg that the camera branch uses.
        assertEquals(new File(detail.getExternalCacheDir(), "user_photo.jpg").getPath(),
                ((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    }

    /** An existing user is saved with the key and push id it sent; Login and SmsCode close, MainActivity opens. */
    @Test
    public void existingUser_logsIn_isSaved_loginScreensClose_mainOpens() throws Exception {
        Host.start();
        String phone = "13900000002";
        // Fills in a complete profile before login, so the backend answers with a known user and
        // the app skips UserDetailActivity.
        Users.User user = Users.getOrCreate(phone);
        user.name = "老铁";
        user.sex = 2;
        user.avatar = QiniuStore.downloadHost() + "avatar/old.jpg";
        Screens.idle(0);
        LoginActivity login = Screens.launch(LoginActivity.class);
        SmsCodeActivity sms = requestCode(login, phone);
        // requestCode(login, phone) reuses this LoginActivity so the test can check afterwards
        // that it finishes.
        assertEquals(MainActivity.class.getName(), logIn(sms, RestServer.smsCodeFor(phone)).getComponent().getClassName());

        assertTrue(login.isFinishing());
        assertTrue(sms.isFinishing());
        assertEquals("老铁", SPManager.getUserName(sms));
        assertEquals(phone, SPManager.getUserPhone(sms));
        assertEquals(2, SPManager.getUserSex(sms));
        assertEquals(user.id, SPManager.getUserId(sms));
        assertEquals(user.avatar, SPManager.getUserAvatar(sms));
        assertEquals(user.aesKey, SPManager.getAesString());
        // The push id in SPManager must be non-empty and equal to the pushCode the stub recorded
        // for the user.
        assertFalse(SPManager.getUserPushId().isEmpty());
        assertEquals(SPManager.getUserPushId(), user.pushCode);
    }

    /** Launched again with a stored key, the app goes through LoginActivity to MainActivity at once. */
    @Test
    public void storedKey_opensMainAtOnce() {
        Session.signIn("13900000003", "回头客", 0);
        Screens.launch(SplashActivity.class);
        Screens.idle(1000);
        Activity login = Screens.next();
        assertEquals(LoginActivity.class, login.getClass());
        // With the stored key, LoginActivity starts MainActivity straight away and finishes
        // itself.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Refusals of the code request and the login: the get-code button needs 11 characters; a phone or a code the backend refuses shows its msg. */
    @Test
    public void refusals_showTheServersMsg() throws Exception {
        Host.start();
        LoginActivity login = Screens.launch(LoginActivity.class);
        EditText phoneEt = login.findViewById(R.id.et_phone);
        // Ten digits keep the get-code button disabled.
        phoneEt.setText("1390000000");
        assertFalse(login.findViewById(R.id.tv_getSmsCode).isEnabled());
        // Eleven digits pass the length check, so it is the backend's refusal message that must
        // appear as a toast.
        phoneEt.setText("23900000004");
        login.findViewById(R.id.tv_getSmsCode).performClick();
        waitUntil("the phone number refusal", () -> "手机号码格式错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        String phone = "13900000004";
        SmsCodeActivity sms = requestCode(login, phone);
        String code = RestServer.smsCodeFor(phone);
        // Any four-digit code except the real one; having two choices means the wrong code can
        // never match by chance.
        String wrong = code.equals("0000") ? "1111" : "0000";
        EditText smsEt = sms.findViewById(R.id.et_sms);
        // Three digits keep the login button disabled.
        smsEt.setText("000");
        assertFalse(sms.findViewById(R.id.tv_login).isEnabled());
        smsEt.setText(wrong);
        sms.findViewById(R.id.tv_login).performClick();
        waitUntil("the code refusal", () -> "验证码错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(Shadows.shadowOf(sms).getNextStartedActivity());
        // A refused code leaves no key stored.
        assertEquals("", SPManager.getAesString());
    }

    /** Profile refusals: no name → "请填写姓名"; a name but no photo → "请上传头像"; nothing is sent to /v1/user/update. */
    @Test
    public void profile_needsNameAndPhoto() throws Exception {
        Users.User user = Session.signIn("13900000005", "", 0);
        UserDetailActivity detail = Screens.launch(UserDetailActivity.class);
        waitUntil("the upload token", () -> !SPManager.getQiniuHost().isEmpty());
        // An empty name is refused at once, before any request, so the toast is read without
        // waiting.
        detail.findViewById(R.id.tv_save).performClick();
        assertEquals("请填写姓名", ShadowToast.getTextOfLatestToast());

        ((EditText) detail.findViewById(R.id.et_name)).setText("无图");
        detail.findViewById(R.id.tv_save).performClick();
        waitUntil("the avatar refusal", () -> "请上传头像".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The stub user's name is still empty, so no update reached the backend.
        assertEquals("", user.name);
        assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
    }

    /** The code request with the backend out of service: the spinner stops and the get-code label comes back. */
    @Test
    public void codeRequestFails_buttonComesBack() throws Exception {
        Host.start();
        LoginActivity login = Screens.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13900000008");
        TextView getCode = login.findViewById(R.id.tv_getSmsCode);
        // While downForTest is on, the stub fails requests; the finally block turns it off so
        // later tests get a working backend.
        RestServer.downForTest(true);
        try {
            getCode.performClick();
            waitUntil("the label back", () -> "获取验证码".equals(getCode.getText().toString()));
        } finally {
            RestServer.downForTest(false);
        }
        // The loading animation view is hidden again after the failure.
        assertEquals(View.GONE, login.findViewById(R.id.iv_anim).getVisibility());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    /** The profile when the upload token can't be had: "网络错误", and saving says so again instead of uploading. */
    @Test
    public void profileWithoutUploadToken_saysNetworkError() throws Exception {
        Users.User user = Session.signIn("13900000009", "", 0);
        RestServer.downForTest(true);
        UserDetailActivity detail;
        try {
            detail = Screens.launch(UserDetailActivity.class);
            waitUntil("the token error", () -> "网络错误".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        } finally {
            RestServer.downForTest(false);
        }
        // Cleared so that the next 网络错误 toast must come from the save tap, not from the launch.
        ShadowToast.reset();
        ((EditText) detail.findViewById(R.id.et_name)).setText("断网");
        detail.findViewById(R.id.tv_save).performClick();
        // Read at once: without a token the save is refused on the spot, and no upload starts.
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        // The stub user's name stays empty, so nothing was sent.
        assertEquals("", user.name);
        assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
    }

    /** The agreement page from Login and CreateGroup (BaseWebViewActivity), and from About (AboutWebViewActivity). */
    @Test
    public void agreementLinks_openTheAgreementPage() {
        Host.start();
        assertAgreement(clickAgreementSpan(Screens.launch(LoginActivity.class)), BaseWebViewActivity.class);

        Session.signIn("13900000006", "读协议", 0);
        assertAgreement(clickAgreementSpan(Screens.launch(CreateGroupActivity.class)), BaseWebViewActivity.class);

        AboutActivity about = Screens.launch(AboutActivity.class);
        about.findViewById(R.id.about_protocol).performClick();
        // About opens the agreement through a plain view click, not a span, and opens
        // AboutWebViewActivity.
        assertAgreement(Screens.next(), AboutWebViewActivity.class);
    }

    // ---------------------------------------------------------------------------------------------

    private static SmsCodeActivity requestCode(String phone) throws Exception {
        return requestCode(Screens.launch(LoginActivity.class), phone);
    }

    /** Types the phone and taps get-code; returns the SmsCodeActivity the app opened, launched. */
    private static SmsCodeActivity requestCode(LoginActivity login, String phone) throws Exception {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        TextView getCode = login.findViewById(R.id.tv_getSmsCode);
        // Eleven characters were typed, so the button must be enabled before the click.
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        Intent intent = awaitStarted();
        assertEquals(SmsCodeActivity.class.getName(), intent.getComponent().getClassName());
        // The phone number reaches SmsCodeActivity as the "phone" extra.
        assertEquals(phone, intent.getExtras().getString("phone"));
        // The stub recorded a code, so the request reached the backend.
        assertNotNull(RestServer.smsCodeFor(phone));
        // Launched here by hand, because Robolectric only records started activities and does not
        // create them.
        return Screens.launch(SmsCodeActivity.class, intent);
    }

    /** Types the code and taps login; returns the intent of the screen the app opened. */
    private static Intent logIn(SmsCodeActivity sms, String code) throws Exception {
        ((EditText) sms.findViewById(R.id.et_sms)).setText(code);
        TextView loginTv = sms.findViewById(R.id.tv_login);
        assertTrue(loginTv.isEnabled());
        loginTv.performClick();
        Intent intent = awaitStarted();
        // Runs work the screen queued after starting the next one, such as finishing itself,
        // before the caller checks it.
        Screens.idle(0);
        return intent;
    }

    /** The next activity the app starts (its intent), running the main looper until the reply came. */
    private static Intent awaitStarted() throws Exception {
        // Peeks first so the intent is taken only once it exists. getNextStartedActivity then
        // removes it, so the next wait sees the following one.
        waitUntil("the next screen", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity clickAgreementSpan(Activity screen) {
        TextView proto = screen.findViewById(R.id.tv_proto);
        // Exactly one clickable span is expected, and it must cover 《铁群用户协议》.
        ClickableSpan[] spans = ((Spanned) proto.getText()).getSpans(0, proto.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals("《铁群用户协议》", proto.getText().subSequence(
                ((Spanned) proto.getText()).getSpanStart(spans[0]), ((Spanned) proto.getText()).getSpanEnd(spans[0])).toString());
        spans[0].onClick(proto);
        return Screens.next();
    }

    private static void assertAgreement(Activity page, Class<? extends Activity> cls) {
        assertEquals(cls, page.getClass());
        // The page's WebView must have loaded Constans.PARTY_PROTO as its last URL.
        assertEquals(Constans.PARTY_PROTO, Shadows.shadowOf(findWebView(page)).getLastLoadedUrl());
    }

    private static WebView findWebView(Activity page) {
        android.view.ViewGroup content = page.findViewById(android.R.id.content);
        // Takes the WebView as the first child of the content frame, so each agreement page must
        // use it as its root view.
        return (WebView) content.getChildAt(0);
    }

    private static void writeJpeg(File file, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The fill colour depends on the size, so images of different sizes give different bytes
        // for the comparisons.
        bitmap.eraseColor(Color.rgb(w % 256, h % 256, 128));
        // Creates the cache directories, which may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    /** Screens.waitFor, telling the last toast when it times out. */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        Screens.waitFor(what, 10000, 20, 0, () -> "last toast: " + ShadowToast.getTextOfLatestToast(), condition);
    }
}
