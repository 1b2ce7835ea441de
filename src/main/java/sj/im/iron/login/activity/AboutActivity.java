/*
 * Shows the about screen. The top bar's left button closes the activity, the company text is
 * tinted gray, and tapping the protocol item opens AboutWebViewActivity. The bound views are used
 * right after super.onCreate, so the base class must have set the layout and bound them by then.
 */
package sj.im.iron.login.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import sj.im.iron.R;
import sj.im.iron.base.AboutWebViewActivity;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.utils.PageJump;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

/**
 * 登录 关于
 */
public class AboutActivity extends BaseActivity {


    @BindView(R.id.toolbar)
    TopBar toolbar;
    @BindView(R.id.about_crop)
    TextView cropTv;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                super.onClickLeft();
                // finish runs after the adapter's own left-click handling.
                finish();
            }
        });
        cropTv.setTextColor(getResources().getColor(R.color.bg_gray));
    }

    @OnClick(R.id.about_protocol)
    public void clickAgreement() {
        PageJump.startActivity(this, AboutWebViewActivity.class);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }
}
