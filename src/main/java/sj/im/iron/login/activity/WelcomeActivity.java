/*
 * Shows a four-page intro pager. While swiping, the background blends between the pages' colors,
 * and a row of dots marks the current page. The login button records that the intro was seen and
 * moves on to LoginActivity.
 */
package sj.im.iron.login.activity;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.login.adapter.WelComeAdapter;
import sj.im.iron.utils.PageJump;

public class WelcomeActivity extends BaseActivity {
    @BindView(R.id.vp)
    ViewPager vp;
    /**
     * Five colors for four pages: onPageScrolled reads colors[position + 1], so the last page
     * (position 3) needs a fifth entry, which repeats the fourth, to stay in bounds.
     */
    int[] colors = new int[5];
    WelComeAdapter adapter;

    List<View> list = new ArrayList<>();
    ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    @BindView(R.id.ll_dot)
    LinearLayout dotLl;
    @BindView(R.id.rl_root)
    RelativeLayout rootRl;
    @BindView(R.id.btn_login)
    Button loginBtn;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_welcome;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lays the content out behind the status bar and hides it, so the background color fills
        // the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        initView();
    }

    private void initView() {
        colors[0] = Color.parseColor("#5071FF");
        colors[1] = Color.parseColor("#50CEB5");
        colors[2] = Color.parseColor("#EF5D37");
        colors[3] = Color.parseColor("#F38D20");
        colors[4] = Color.parseColor("#F38D20");

        View inflate1 = LayoutInflater.from(this).inflate(R.layout.view_dot1, null);
        View inflate2 = LayoutInflater.from(this).inflate(R.layout.view_dot2, null);
        View inflate3 = LayoutInflater.from(this).inflate(R.layout.view_dot3, null);
        View inflate4 = LayoutInflater.from(this).inflate(R.layout.view_dot4, null);

        list.add(inflate1);
        list.add(inflate2);
        list.add(inflate3);
        list.add(inflate4);

        // All dots start disabled and the first one is enabled. switchDot indexes dots by page, so
        // dotLl needs at least as many children as there are pages.
        for (int i = 0; i < dotLl.getChildCount(); i++) {
            dotLl.getChildAt(i).setEnabled(false);
        }
        dotLl.getChildAt(0).setEnabled(true);

        adapter = new WelComeAdapter(list);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // positionOffset runs from 0 to 1 while moving from one page to the next. For
                // example, halfway from page 0 to page 1 it is 0.5, which gives the midpoint
                // between colors[0] and colors[1].
                int evaluate = (int) argbEvaluator.evaluate(positionOffset, colors[position], colors[position + 1]);
                rootRl.setBackgroundColor(evaluate);
            }

            @Override
            public void onPageSelected(int position) {
                switchDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Only the dot for the selected page stays enabled.
     */
    private void switchDot(int position) {
        for (int i = 0; i < dotLl.getChildCount(); i++) {
            dotLl.getChildAt(i).setEnabled(false);
        }
        dotLl.getChildAt(position).setEnabled(true);
    }

    @OnClick(R.id.btn_login)
    public void login() {
        // The flag is saved before leaving, and finish removes this screen so that back does not
        // return to it.
        SPManager.saveNotFirstLogin();
        PageJump.startActivity(this, LoginActivity.class);
        finish();
    }
}
