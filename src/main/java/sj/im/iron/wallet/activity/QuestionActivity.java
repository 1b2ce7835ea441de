/*
 * Shows the common questions page. getLayoutId gives BaseActivity the layout to use, and onCreate
 * sets the screen title after the base class has done its own setup.
 */
package sj.im.iron.wallet.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;

/**
 * 常见问题 (opened from the balance page)
 */
public class QuestionActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_question;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("常见问题");
    }
}
