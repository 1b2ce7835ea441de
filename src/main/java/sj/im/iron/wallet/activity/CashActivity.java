/*
 * Supplies only the activity_cash layout to BaseActivity and adds no behavior of its own.
 */
package sj.im.iron.wallet.activity;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;

public class CashActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_cash;
    }
}
