/*
 * Shows a splash layout for DISPLAY_TIME milliseconds and then routes the user onward. If
 * SPManager reports a first login, it opens WelcomeActivity; otherwise it opens LoginActivity. It
 * finishes itself after the jump. The back key is swallowed, so the splash can't be dismissed
 * early.
 */
package sj.im.iron.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import sj.im.iron.R;
import sj.im.iron.config.SPManager;

/**
 * 第一个主页面
 */

public class SplashActivity extends Activity {

    // 页面显示的时长
    private static final int DISPLAY_TIME = 1000;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.AppTheme_SplashTheme);
        super.onCreate(savedInstanceState);
        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (SPManager.getFirstLogin()) {
                    //第一次登陆显示欢迎界面
                    intent = new Intent(SplashActivity.this,
                            WelcomeActivity.class);
                    startActivity(intent);
                } else {
                    //直接跳转登陆
                    intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                // Finishing here keeps the splash out of the back stack.
                finish();
            }
        }, DISPLAY_TIME);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes back presses for the whole splash delay.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
