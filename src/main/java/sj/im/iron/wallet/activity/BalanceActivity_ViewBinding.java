/*
 * Links BalanceActivity's toolbar, back icon, top-up row and money text to its fields, and wires
 * three clicks: the back icon to clickBack, the row to clickQuestionTv and the top-up button to
 * clickChongzhi. Each clickable view is also stored in a private field, so unbind can detach its
 * listener after the activity's fields are cleared. Build after the layout is set and unbind once.
 */
package sj.im.iron.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.R;

/**
 * Binds BalanceActivity's views and click handlers, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class BalanceActivity_ViewBinding implements Unbinder {
    private BalanceActivity target;

    /**
     * These three views stay referenced until unbind removes their listeners; btn_chongzhi has no
     * activity field at all.
     */
    private View ivBackView;
    private View rlChongzhiView;
    private View btnChongzhiView;

    @UiThread
    public BalanceActivity_ViewBinding(BalanceActivity target) {
        // The decor view is the search root, so the layout must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public BalanceActivity_ViewBinding(final BalanceActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        // Reused variable: each click binding reassigns view before storing it in its own field.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'backIv' and method 'clickBack'");
        // Throws with the field name if R.id.iv_back is not an ImageView.
        target.backIv = Utils.castView(view, R.id.iv_back, "field 'backIv'", ImageView.class);
        ivBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });
        // Clicking the row calls clickQuestionTv, not a method named after the row; the
        // description carries that method name into any error message.
        view = Utils.findRequiredView(source, R.id.rl_chongzhi, "field 'chongzhiRl' and method 'clickQuestionTv'");
        target.chongzhiRl = Utils.castView(view, R.id.rl_chongzhi, "field 'chongzhiRl'", RelativeLayout.class);
        rlChongzhiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickQuestionTv();
            }
        });
        target.moneyTv = Utils.findRequiredViewAsType(source, R.id.tv_money, "field 'moneyTv'", TextView.class);
        // Bound only for its click; no activity field receives this view.
        view = Utils.findRequiredView(source, R.id.btn_chongzhi, "method 'clickChongzhi'");
        btnChongzhiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickChongzhi();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        BalanceActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of nulling fields that are
        // already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.backIv = null;
        target.chongzhiRl = null;
        target.moneyTv = null;

        // Each listener captures the activity, so removing all three releases it from the views.
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        rlChongzhiView.setOnClickListener(null);
        rlChongzhiView = null;
        btnChongzhiView.setOnClickListener(null);
        btnChongzhiView = null;
    }
}
