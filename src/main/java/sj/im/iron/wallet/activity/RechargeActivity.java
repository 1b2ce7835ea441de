/*
 * Lets the user pick or type a top-up amount, pay it, and then see the new balance. The amount
 * lives in money as hundredths: preset check boxes set it, and the text watcher recomputes it from
 * the field. The watcher also enables the next button only for values of at least 1. The next
 * button opens a reused dialog whose confirm action asks the server for a WeChat order and passes
 * the signed fields to the WeChat SDK. An Alipay path instead fetches an order string and runs the
 * blocking SDK call on a worker thread. Both paths end in paySuccess, which shows the refreshed
 * balance, posts GetAmount and closes the screen after three seconds.
 */
package sj.im.iron.wallet.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.google.protobuf.ByteString;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.GetAmount;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.MoneyFormat;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.SpannableStringUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wallet.alipay.PayResult;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

public class RechargeActivity extends BaseActivity {


    @BindView(R.id.toolbar)
    TopBar toolbar;
    @BindView(R.id.ll_cb1)
    LinearLayout cbLl1;
    @BindView(R.id.ll_cb2)
    LinearLayout cbLl2;
    @BindView(R.id.tv_hint)
    TextView hintTv;
    @BindView(R.id.btn_next)
    Button nextBtn;
    @BindView(R.id.et)
    EditText moneyEt;
    /**
     * Holds the text last written by a preset. The watcher compares the field against it before
     * deciding whether to uncheck the preset boxes.
     */
    String etStr = "";
    /**
     * Amount to pay in hundredths, kept as a float and cast to long when sent. 0 means there is no
     * valid amount.
     */
    float money;
    private Dialog dialog;
    boolean isFirst = true;
    /**
     * Preset amount in hundredths from the "data" extra. 0 leaves the field empty.
     */
    private long data;
    /**
     * Message code that carries an Alipay result from the worker thread to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;
    /**
     * Order string from the server, read later by the payV2 worker thread.
     */
    String orderStr;
    @Override
    protected int getLayoutId() {
        return R.layout.layout_recharge;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
             data = extras.getLong("data");
        }
        setClickListener();
        setToolBar();
        // The button starts disabled because the field is empty; only the watcher enables it.
        nextBtn.setEnabled(false);
        moneyEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isFirst) {
                    etStr = s.toString();
                }
                if (!etStr.equals(s.toString())) {
                    clearChoose();
                }

                if (s.length() == 0) {
                    nextBtn.setEnabled(false);
                    money = 0;
                } else {
                    // Non-numeric text shows the error hint and zeroes money, so an earlier valid
                    // amount cannot be paid.
                    if (!MoneyFormat.isNumber(s.toString())) {
                        hintTv.setText("金额错误");
                        nextBtn.setEnabled(false);
                        money = 0;
                    } else {
                        // Amounts below 1, such as "0.5", keep the button disabled and show no
                        // hint.
                        if (Float.valueOf(s.toString()) >= 1) {
                            nextBtn.setEnabled(true);
                            hintTv.setText("");
                            // Converts to hundredths with rounding rather than truncation; for
                            // example, "12.5" gives 1250.
                            money = Math.round(Float.valueOf(s.toString()) * 100);
                        } else {
                            nextBtn.setEnabled(false);
                            money = 0;
                        }
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Leading "." becomes "0.", and at most two decimal places are accepted
        moneyEt.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Typing "." into an empty field inserts "0." so the text stays parseable.
                if (source.equals(".") && dest.toString().length() == 0)
                {
                    return "0.";
                }

                if (dest.toString().contains("."))
                {
                    int index = dest.toString().indexOf(".");
                    String substring = dest.toString().substring(index);
                    // substring keeps the dot, so a length of 3 means two decimals already exist
                    // ("12.34" gives ".34"). Returning "" then rejects the insertion wherever the
                    // cursor is.
                    if(substring.length() == 3){
                        return "";
                    }

                }
                // Returning null accepts the typed source unchanged.
                return null;
            }
        }});
        // A preset of 1250 is written as "12.5", which also runs the watcher and sets money back
        // to 1250.
        if(data != 0){
            moneyEt.setText(""+data/100f);
        }
    }


    private void setToolBar() {
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                super.onClickLeft();
                // Posts the same GetAmount event that paySuccess posts, then finishes.
                EventBus.getDefault().post(new GetAmount());
                finish();
            }
        });
    }

    @OnClick(R.id.btn_next)
    public void clickBtn() {
        // The dialog and its listeners are built only once. Later calls just refresh the amount
        // and hide the result area again.
        if (dialog == null) {
            dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            dialog.setCancelable(false);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_pay, null);
            TextView moneyTv = view.findViewById(R.id.tv_money);
            CheckBox weixinCb = view.findViewById(R.id.cb_weixin);
            weixinCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                }
            });
            moneyTv.setText("¥" + money / 100f + " 元");
            dialog.setContentView(view);
            view.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirm button only ever starts the WeChat path, and only while its box
                    // is checked; otherwise the tap does nothing.
                    if(weixinCb.isChecked()){
                        gotoWeiXinPay();
                    }
                }
            });
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            // Sets the dialog width to 80% of the screen width, for example 864 px on a 1080 px
            // screen.
            attributes.width = (int) (DisplatUtils.getPhoneWidth(this) * 0.8); // 宽度
            dialogWindow.setAttributes(attributes);

        }
        // Hides rl_hide on every show; rechargeSuccess makes it visible again after a successful
        // payment.
        dialog.findViewById(R.id.rl_hide).setVisibility(View.GONE);
        TextView moneyTv = dialog.findViewById(R.id.tv_money);
        // Refreshed on every show because money may have changed since the dialog was built. A
        // value of 1250 shows as ¥12.5 元.
        moneyTv.setText("¥" + money / 100f + " 元");
        dialog.show();
    }

    private void gotoAliPay() {
        // Unlike the balance request, this order body is AES-encrypted with the stored key; only
        // the token uses RSA. If encryption throws, model stays null.
        RESTAccount.AliPayReq aliPayReq = RESTAccount.AliPayReq.newBuilder().setAmount((long) money).build();
        byte[] model = null;
        try {
            byte[] encrypt = AESUtils.encrypt(aliPayReq.toByteArray(), SPManager.getAes());
            model = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypt))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        addDisposable(ApiModule.getApiManager().aliPay(model).subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
            @Override
            public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                // Only a non-null reply with code 0 is decrypted. Its order string is stored
                // before payV2 reads it on another thread.
                if (restBaseResultModel != null && restBaseResultModel.getCode() == 0) {
                    try {
                        RESTAccount.AliPayResp aliPayResp = RESTAccount.AliPayResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                        orderStr = aliPayResp.getOrderStr();
                        payV2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {
                // stopWait runs when the stream completes, whether or not the reply was usable.
                stopWait();
            }
        }));

    }

    private void gotoWeiXinPay() {
        // The cast truncates the float hundredths, which the watcher has already rounded to a
        // whole number.
        RESTAccount.MicroPayReq microPayReq = RESTAccount.MicroPayReq.newBuilder().setAmount((long) money).build();
        byte[] model = null;
        try {
            byte[] encrypt = AESUtils.encrypt(microPayReq.toByteArray(), SPManager.getAes());
            model = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypt))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same request shape as gotoAliPay. A code-0 reply becomes a MicroPayResp whose fields are
        // forwarded to weixinPay.
        addDisposable(ApiModule.getApiManager().weixinPay(model).subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
            @Override
            public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                if (restBaseResultModel != null && restBaseResultModel.getCode() == 0) {
                    try {
                        RESTAccount.MicroPayResp microPayResp = RESTAccount.MicroPayResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                        Log.e("pay",microPayResp.toString());
                        weixinPay(microPayResp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {
                stopWait();
            }
        }));
    }

    /**
     * Copies the server-signed prepay fields one to one into a PayReq and sends it through the
     * WeChat SDK. payWxEnd handles the BaseResp later posted on EventBus.
     */
    private void weixinPay(RESTAccount.MicroPayResp microPayResp) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("WECHAT_APP_ID");
        PayReq payReq = new PayReq();
        payReq.appId = "WECHAT_APP_ID";
        payReq.partnerId =  microPayResp.getPartnerid();
        payReq.prepayId =   microPayResp.getPrepayid();
        payReq.packageValue =   microPayResp.getPackage();
        payReq.nonceStr =   microPayResp.getNoncestr();
        payReq.timeStamp =  microPayResp.getTimestamp();
        payReq.sign     =  microPayResp.getSign();
        api.sendReq(payReq);
    }

    /**
     * Every child of cbLl1 and cbLl2 is cast to CheckBox, so the rows may only hold check boxes.
     * The child index picks the preset amount.
     */
    private void setClickListener() {
        for (int i = 0; i < cbLl1.getChildCount(); i++) {
            CheckBox childAt = (CheckBox) cbLl1.getChildAt(i);
            final int finalI = i;
            childAt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // clearChoose unchecks every box, including the one clicked, and isChecked is
                    // then restored. This leaves at most one preset checked across both rows.
                    clearChoose();
                    childAt.setChecked(isChecked);
                    if (isChecked) {
                        setMoneyOne(finalI);
                    } else {
                        // Unchecking a preset clears both the amount and the text field.
                        money = 0;
                        moneyEt.setText("");
                    }
                }
            });
        }
        for (int i = 0; i < cbLl2.getChildCount(); i++) {
            CheckBox childAt = (CheckBox) cbLl2.getChildAt(i);
            final int finalI = i;
            childAt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    clearChoose();
                    childAt.setChecked(isChecked);
                    if (isChecked) {
                        setMoneyTwo(finalI);
                    } else {
                        money = 0;
                        moneyEt.setText("");
                    }
                }
            });
        }
    }

    /**
     * Indexes 0 to 2 of the second row map to 10000, 20000 and 50000 hundredths. Any other index
     * keeps the previous money.
     */
    private void setMoneyTwo(int i) {
        switch (i) {
            case 0:
                money = 10000;
                break;
            case 1:
                money = 20000;
                break;
            case 2:
                money = 50000;
                break;
        }
        // etStr is set before setText so the watcher sees the new text as the preset's own. For
        // example, 10000 gives "100.0", which the watcher parses back to 10000.
        etStr = "" + money / 100;
        moneyEt.setText("" + money / 100 );
        // Places the cursor after the inserted text.
        moneyEt.setSelection(moneyEt.getText().length());


    }

    /**
     * Works like setMoneyTwo for the first row: 1000, 2000 and 5000 hundredths, shown as "10.0",
     * "20.0" and "50.0".
     */
    private void setMoneyOne(int i) {
        switch (i) {
            case 0:
                money = 1000;
                break;
            case 1:
                money = 2000;
                break;
            case 2:
                money = 5000;
                break;
        }
        etStr = "" + money / 100;
        moneyEt.setText("" + money / 100 );
        moneyEt.setSelection(moneyEt.getText().length());
    }

    private void clearChoose() {
        for (int i = 0; i < cbLl1.getChildCount(); i++) {
            CheckBox childAt = (CheckBox) cbLl1.getChildAt(i);
            childAt.setChecked(false);
        }
        for (int i = 0; i < cbLl2.getChildCount(); i++) {
            CheckBox childAt = (CheckBox) cbLl2.getChildAt(i);
            childAt.setChecked(false);
        }
    }

    /**
     * Acts only while the pay dialog is showing. It reveals the result area and fills tv_money_now
     * with a fresh balance.
     */
    private void rechargeSuccess(){
        if(dialog != null && dialog.isShowing()){
            dialog.findViewById(R.id.rl_hide).setVisibility(View.VISIBLE);
            TextView moneyTv = dialog.findViewById(R.id.tv_money_now);
            getAmount(moneyTv);
        }
    }
    /**
     * Sends the same request as the balance screen: an RSA-encrypted empty GetAccountReq with the
     * user-id token. The reply is AES-decrypted.
     */
    private void getAmount(final TextView balanceTv) {
        RESTAccount.GetAccountReq accountReq = RESTAccount.GetAccountReq.newBuilder().build();
        byte[] model = null;
        try {
            byte[] encrypt = RSAUtils.encrypt(accountReq.toByteArray());
            model = RESTBase.RESTBASERequestModel.newBuilder()
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .setData(ByteString.copyFrom(encrypt)).setClientTag("ANDROID").build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        addDisposable(ApiModule.getApiManager().getUserBalance(model).subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
            @Override
            public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                if (restBaseResultModel.getCode() == 0) {
                    try {
                        RESTAccount.GetAccountResp accountResp = RESTAccount.GetAccountResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                        // The prefix before the amount is 11 characters long, so coloring from 11
                        // to the end covers only the amount. For example, 5000 gives "50.0元".
                        String str = "目前你账户的余额为: " + accountResp.getBalance()/100f +"元";
                        SpannableStringUtils.setForegroundText(str,Color.parseColor("#4990E2"),11,str.length(),18,balanceTv);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    ToastUtils.showShortToast( restBaseResultModel.getMsg());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }));
    }

    /**
     * The 3000 ms delay gives the balance request time to fill the dialog before it closes. The
     * runnable is posted through moneyEt, so it runs on the main thread.
     */
    private void paySuccess() {
        rechargeSuccess();
        moneyEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(dialog != null && dialog.isShowing()){
                    dialog.dismiss();
                }
                EventBus.getDefault().post(new GetAmount());
                finish();
            }
        },3000);
    }


    /**
     * Receives the Alipay result map on the main thread, where the dialog and views may be
     * changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only status "9000" leads to paySuccess; every other status shows a failure
                    // toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        paySuccess();
                    } else {
                        Toast.makeText(RechargeActivity.this, "支付失败" , Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    public void payV2() {
        // Puts the Alipay SDK in its sandbox environment before the task is created.
        EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // PayTask.payV2 blocks until the payment flow returns, so it runs on a new thread
                // and sends the result map back through mHandler.
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String, String> result = alipay.payV2(orderStr, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
    /**
     * Runs on the main thread. errCode 0 takes the same success path as Alipay, and other codes
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void payWxEnd(BaseResp baseResp){
        if(baseResp.errCode == 0){
            paySuccess();
        }
    }
}
