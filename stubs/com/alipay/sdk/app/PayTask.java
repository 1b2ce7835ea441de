// Stand-in for the Alipay SDK (vendor jar, not available here): a payment that never takes place.
// payV2 answers at once, as if the user had closed the cashier: resultStatus "6001" (cancelled),
// or "4000" (failed) when there is no order string. No money moves.
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * @param orderInfo   the signed order string from the server
     * @param showLoading unused: the stand-in shows nothing
     * @return "resultStatus", "result" and "memo"
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(orderInfo)) {
            result.put("resultStatus", "4000");
            result.put("memo", "订单支付失败");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户中途取消");
        }
        result.put("result", "");
        return result;
    }
}
