/*
 * Shows the wallet balance and animates it each time it is refreshed. The first value comes from
 * the account response passed in the launching Intent. Each onResume then asks the server for the
 * current account, decrypts the reply, and counts the shown amount from the previous balance to
 * the new one. Balances are integer hundredths and are divided by 100 only for display.
 * accountResp is the shared state: it sets the start of the next animation and is replaced by
 * every successful reply.
 */
package sj.im.iron.wallet.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.protobuf.ByteString;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.text.DecimalFormat;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;

public class BalanceActivity extends BaseActivity{
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.rl_chongzhi)
    RelativeLayout chongzhiRl;
    private RESTAccount.GetAccountResp accountResp;
    @BindView(R.id.tv_money)
    TextView moneyTv;
    /**
     * Animation target and start, in hundredths as returned by getBalance(). The start is 0 when
     * there is no earlier response.
     */
    long nowMoney;
    long oldMoney;
    private ValueAnimator va;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_balance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountResp = (RESTAccount.GetAccountResp) getIntent().getExtras().getSerializable("data");
        initView();
    }

    private void initView() {
        if(accountResp != null){
            // This uses plain float formatting, so 1250 shows as ¥12.5. The animation later
            // formats the same value as ¥12.50.
            moneyTv.setText("¥"+(accountResp.getBalance()/100f));
        }
    }

    @OnClick(R.id.iv_back)
    public void clickBack(){
        finish();
    }
    @OnClick(R.id.rl_chongzhi)
    public void clickQuestionTv(){
        PageJump.startActivity(this,QuestionActivity.class);
    }
    @OnClick(R.id.btn_chongzhi)
    public void clickChongzhi(){
        PageJump.startActivity(this,RechargeActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate also picks up a change made on the recharge
        // screen when the user comes back.
        getAmount();
    }

    private void getAmount() {
        RESTAccount.GetAccountReq accountReq = RESTAccount.GetAccountReq.newBuilder().build();
        // The request body and the decimal user-id token are both RSA-encrypted. If either step
        // throws, the trace is printed and model is still null when passed to getUserBalance.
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
                // Code 0 is the only success case, and its data is AES-decrypted with the stored
                // key. Any other code shows the server message as a toast.
                if (restBaseResultModel.getCode() == 0) {
                    try {
                        RESTAccount.GetAccountResp accountResp = RESTAccount.GetAccountResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                        // The old balance must be read before the field is overwritten, or the
                        // animation would start and end at the same value.
                        oldMoney = BalanceActivity.this.accountResp != null ? BalanceActivity.this.accountResp.getBalance() : 0;
                        nowMoney = accountResp.getBalance();
                        BalanceActivity.this.accountResp = accountResp;
                        moneyAnim();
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

    private void moneyAnim() {
        // Animates the raw hundredths over one second. For example, from 1000 to 2500 the text
        // passes values such as ¥17.50 and ends at ¥25.00.
        va = ValueAnimator.ofFloat(oldMoney,nowMoney).setDuration(1000);
        va.setInterpolator(new LinearInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                moneyTv.setText("¥"+decimalFormat.format(animatedValue/100f));
            }
        });
        va.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops update callbacks from writing to moneyTv after destruction.
        if (va != null && va.isRunning()){
            va.cancel();
            va = null;
        }
    }
}
