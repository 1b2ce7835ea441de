/*
 * Receives WeChat's payment reply, passes it on through the default EventBus and closes. onCreate
 * and onNewIntent both hand the intent to the IWXAPI, which calls back into onResp. onResp posts
 * the response and finishes, so the screen does not stay open after a result.
 */
package sj.im.iron.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.config.Constans;

/**
 * 微信支付结果页: WeChat opens <package>.wxapi.WXPayEntryActivity with the pay result. The result is
 * handed on as the BaseResp that RechargeActivity subscribes to (errCode 0 = paid).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Constans.weixin_appid);
        // Nothing to deliver when the Intent does not come from WeChat.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent when WeChat delivers to an instance that is
        // already running.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Posted as the SDK's own BaseResp object, so subscribers read errCode unchanged; finish
        // runs whatever the result was.
        EventBus.getDefault().post(resp);
        finish();
    }
}
