/*
 * First screen of the phone sign-in flow. If a stored AES string from an earlier login exists, it
 * goes straight to MainActivity. Otherwise it focuses the phone field, opens the keyboard after
 * 800 ms, and enables the get-code button only for an 11-character number. Tapping that button
 * spins a loading icon, hides the keyboard and sends an RSA-encrypted SendVerificationCodeReq
 * wrapped in a RESTBASERequestModel. A zero result code opens SmsCodeActivity with the phone
 * number, and any other code shows the server message. A FinshEvent closes this screen.
 */
package sj.im.iron.login.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.google.protobuf.ByteString;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseWebViewActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.FinshEvent;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;

/**
 *  登录页面
 */
public class LoginActivity extends BaseActivity {

    @BindView(R.id.et_phone)
    MaterialEditText phoneEt;
    @BindView(R.id.tv_getSmsCode)
    TextView codeTv;
    @BindView(R.id.tv_proto)
    TextView protoTv;
    @BindView(R.id.iv_anim)
    ImageView animIv;
    private ObjectAnimator rotation;
    @BindView(R.id.container)
    RelativeLayout container;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView runs before the redirect check, so the views are set up even when the activity
        // finishes at once.
        initView();
        /*之前已登录过则直接跳转到主页面*/
        if (!SPManager.getAesString().equals("")) {
            PageJump.startActivity(this, MainActivity.class);
            finish();
        }
    }

    private void initView() {
        openIME();
        setColorSpan();
        changeButtonState();
    }

    private void setColorSpan() {
        String s = "登录即表示同意《铁群用户协议》";
        SpannableString span = new SpannableString(s);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PageJump.startActivity(LoginActivity.this, BaseWebViewActivity.class);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#000000"));
                ds.setUnderlineText(false);
            }
        };
        // The span starts at index 7, just after the seven-character lead-in, and runs to the end,
        // so only the bracketed agreement title is clickable.
        span.setSpan(clickableSpan, 7, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what routes taps to the ClickableSpan.
        protoTv.setMovementMethod(LinkMovementMethod.getInstance());
        protoTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
        protoTv.setText(span);
        protoTv.setHighlightColor(Color.TRANSPARENT);
    }

    private void loadingAnim() {
        codeTv.setText("");
        animIv.setVisibility(View.VISIBLE);
        if (rotation == null) {
            // One full turn every 1000 ms, repeated until cancelled. The animator is created once
            // and reused on later taps.
            rotation = ObjectAnimator.ofFloat(animIv, "rotation", new float[]{0f, 360f}).setDuration(1000);
            rotation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotation.setRepeatCount(ValueAnimator.INFINITE);
        }
        rotation.start();
    }

    private void changeButtonState() {
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only length is checked: exactly 11 characters enables the button, while 10 or 12
                // disables it.
                if (s.length() == 11) {
                    codeTv.setEnabled(true);
                } else {
                    codeTv.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void openIME() {
        phoneEt.requestFocus();
        // The keyboard is opened 800 ms after focus is requested.
        Observable
                .timer(800, TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(@NonNull Long tick) throws Exception {
                        InputMethodUtils.openIME(phoneEt);
                    }
                });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Dispatches by view id, and only the get-code view triggers any work.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.tv_getSmsCode:
                loadingAnim();
                InputMethodUtils.closeIME(phoneEt);
                sendSmsCode();
                break;
            default:
                break;

        }

    }

    private void sendSmsCode() {
        String phone = phoneEt.getText().toString();
        sendSmsCodeReq(phone);
    }

    private void sendSmsCodeReq(final String phone) {
        RESTUser.SendVerificationCodeReq sendVerificationCodeReq =
                RESTUser
                        .SendVerificationCodeReq
                        .newBuilder()
                        .setPhone(phone)
                        .setType(RESTUser.VerificationCodeType.USER_LOGIN)
                        .build();
        // If encryption or building throws, requestBytes stays null and the request is still sent
        // with it.
        byte[] requestBytes = null;
        try {
            byte[] encrypt = RSAUtils.encrypt(sendVerificationCodeReq.toByteArray());
            // The encrypted bytes become the data field, tagged with the client tag "ANDROID".
            requestBytes = RESTBase.RESTBASERequestModel.newBuilder().setData(ByteString.copyFrom(encrypt)).setClientTag("ANDROID").build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showWait();
        addDisposable(ApiModule.getApiManager().sendSmsCode(requestBytes)
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        // On code 0 the wait indicator is left to onComplete, which follows
                        // onNext. On other codes it is stopped here, and onComplete stops it
                        // again.
                        if (restBaseResultModel.getCode() == 0) {
                            Bundle data = new Bundle();
                            data.putString("phone", phone);
                            PageJump.startActivityWithData(LoginActivity.this, SmsCodeActivity.class, data);
                        } else {
                            ToastUtils.showShortToast(restBaseResultModel.getMsg());
                            stopWait();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // No onComplete follows an error, so the button is restored here too.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        // Restores the button: cancels the spinner, hides the icon and puts the
                        // label back.
                        stopWait();
                        if (rotation != null && rotation.isRunning()) {
                            rotation.cancel();
                        }
                        animIv.setVisibility(View.GONE);
                        codeTv.setText("获取验证码");
                        codeTv.setVisibility(View.VISIBLE);
                    }
                }));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen mid-request stops the spinner and resets the label. INVISIBLE keeps
        // the icon's space, unlike the GONE used in onComplete.
        if (animIv.getVisibility() == View.VISIBLE && rotation.isRunning()) {
            rotation.cancel();
            animIv.setVisibility(View.INVISIBLE);
            codeTv.setText("获取验证码");
        }
    }

    /**
     * Runs on the main thread, so any poster of FinshEvent can close this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finsh(FinshEvent event) {
        finish();
    }
}
