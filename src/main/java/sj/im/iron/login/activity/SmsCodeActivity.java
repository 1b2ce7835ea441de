/*
 * Collects the SMS code sent to a phone number and logs the user in with it. On creation it reads
 * the phone from the launching intent, starts a 60-second countdown in the hint, opens the soft
 * keyboard, styles the agreement text and enables the login button only when exactly four
 * characters are entered. The login request is RSA-encrypted and wrapped in a base request model;
 * a successful reply is AES-decrypted with the same key the request carried. A complete profile is
 * stored and leads to MainActivity, while an incomplete one stores the phone and id and leads to
 * UserDetailActivity.
 */
package sj.im.iron.login.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.orhanobut.logger.Logger;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.Constans;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.FinshEvent;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.SpannableStringUtils;
import sj.im.iron.utils.ToastUtils;

public class SmsCodeActivity extends BaseActivity {

    /**
     * The view fields are injected by ButterKnife from activity_smscode through their BindView
     * ids.
     */
    @BindView(R.id.et_sms)
    MaterialEditText smsEt;
    @BindView(R.id.tv_hint)
    TextView hintTv;
    @BindView(R.id.tv_login)
    TextView loginTv;
    @BindView(R.id.tv_proto)
    TextView protoTv;
    /**
     * Filled from the "phone" extra; used in the hint, in the login request and, for new users,
     * saved as the user's phone.
     */
    private String phone;
    /**
     * The most recently decoded login reply; cleared at the start of every response.
     */
    private RESTUser.LoginResp loginResp;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_smscode;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setHintText, because the countdown text shows the phone number.
        getIntentData();
        setHintText();
        openIME();
        setColorSpan();
        watchInput();
    }

    private void setHintText() {
        // Counts down 60000 ms with a tick every 1000 ms; at 42300 ms left, 42300 / 1000 truncates
        // to 42 and the hint ends with "(42s)".
        CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                hintTv.setText("验证码已发送到:" + phone + "(" + millisUntilFinished / 1000 + "s)");
            }

            @Override
            public void onFinish() {

            }
        };
        timer.start();
    }

    private void watchInput() {
        smsEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length of exactly 4 enables login, so 3 or 5 characters leave the button
                // disabled.
                if (s.length() == 4) {
                    loginTv.setEnabled(true);
                } else {
                    loginTv.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void openIME() {
        smsEt.requestFocus();
        // The keyboard is requested 500 ms after the field takes focus rather than immediately.
        Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) throws Exception {
                InputMethodManager inputManager = (InputMethodManager) smsEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(smsEt, 0);
            }
        });
    }

    private void setColorSpan() {
        SpannableStringUtils.setForegroundText("登录即表示同意《铁群用户协议》", Color.parseColor("#000000"), 7, 15, 18, protoTv);
    }

    private void getIntentData() {
        // The launching intent must carry extras; if it has none, getExtras() returns null and
        // this line throws.
        phone = getIntent().getExtras().getString("phone");
    }

    public void click(View view) {
        // Back closes the screen; the login button sends the request.
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_login:
                login();
                break;
        }
    }

    private void login() {
        // The key field carries the Base64 form of Constans.KEY, and the reply data is later
        // decrypted with that same key in onNext.
        RESTUser.LoginReq login = RESTUser.LoginReq.newBuilder().setPhone(phone).setSmsCode(smsEt.getText().toString()).setPushCode(SPManager.getUserPushId()).setKey(ByteString.copyFrom(Base64.encodeBase64(Constans.KEY))).build();
        byte[] bytes = null;
        try {
            // The serialized LoginReq is RSA-encrypted before being wrapped as the data of the
            // base request, which is tagged "ANDROID".
            byte[] rsa = RSAUtils.encrypt(login.toByteArray());
            RESTBase.RESTBASERequestModel model = RESTBase.RESTBASERequestModel.newBuilder().setData(ByteString.copyFrom(rsa)).setClientTag("ANDROID").build();
            bytes = model.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The wait indicator goes up before the request, and each reply path calls stopWait to
        // take it down.
        showWait();
        addDisposable(ApiModule.getApiManager().login
                (bytes).subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {

            @Override
            public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                loginResp = null;
                // A code of 0 is the success case; any other code shows the server's message as a
                // toast.
                if (restBaseResultModel.getCode() == 0) {
                    try {
                        loginResp = RESTUser.LoginResp.parseFrom(
                                AESUtils.decrypt
                                        (restBaseResultModel.getData().toByteArray(), Constans.KEY));
                        RESTUser.UserInfo userInfo = loginResp.getUser();
                        // Only USER_INFO_STATUS_COMPLETE counts as an existing user; every other
                        // status goes to the profile-completion screen.
                        if (userInfo.getInfoStatusValue() == RESTUser.UserInfoStatus.USER_INFO_STATUS_COMPLETE_VALUE) {
                            //用户存在
                            InputMethodUtils.closeIME(smsEt);
                            SPManager.saveUserName(SmsCodeActivity.this, userInfo.getNickname());
                            SPManager.saveUserPhone(SmsCodeActivity.this, userInfo.getPhone());
                            SPManager.saveUserSex(SmsCodeActivity.this, userInfo.getSex().getNumber());
                            SPManager.saveUserId(SmsCodeActivity.this, userInfo.getUserId());
                            SPManager.saveUserAvatar(BaseApplication.getContext(), userInfo.getAvatar());
                            SPManager.saveAES();
                            stopWait();
                            // Posting FinshEvent closes every subscribed screen, this one included
                            // through finsh, before MainActivity opens.
                            EventBus.getDefault().post(new FinshEvent());
                            PageJump.startActivity(SmsCodeActivity.this, MainActivity.class);
                        } else {
                            // 用户不存在
                            SPManager.saveUserPhone(SmsCodeActivity.this, "" + phone);
                            SPManager.saveUserId(SmsCodeActivity.this, userInfo.getUserId());
                            Logger.e(userInfo.toString());
                            stopWait();
                            PageJump.startActivity(SmsCodeActivity.this, UserDetailActivity.class);

                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Decrypt and parse failures are only printed; no message is shown to the
                        // user.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtils.showShortToast(restBaseResultModel.getMsg());
                    stopWait();
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Network or server errors just remove the wait indicator, with no message.
                stopWait();
            }

            @Override
            public void onComplete() {
                stopWait();
            }
        }));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finsh(FinshEvent finshEvent) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
