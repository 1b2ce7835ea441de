/*
 * Connects RechargeActivity's fields to the views in its layout and sends taps on the next button
 * to clickBtn. The constructor looks up each id under the given root and throws at once if a view
 * is missing or has the wrong type. unbind clears every field and the click listener, so the
 * activity no longer holds its views. Build one binding per activity after its content view is
 * set, and unbind it only once.
 */
package sj.im.iron.wallet.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.widget.TopBar;
import sj.im.iron.R;

/**
 * Binds RechargeActivity's views and click handlers, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class RechargeActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and set to null by unbind; null here means the bindings were already
     * cleared.
     */
    private RechargeActivity target;

    /**
     * Kept apart from target.nextBtn so that unbind can still remove the listener after it has
     * nulled the activity's fields.
     */
    private View btnNextView;

    @UiThread
    public RechargeActivity_ViewBinding(RechargeActivity target) {
        // Searches from the window's decor view, so setContentView must already have run or every
        // required lookup fails.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public RechargeActivity_ViewBinding(final RechargeActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
        target.cbLl1 = Utils.findRequiredViewAsType(source, R.id.ll_cb1, "field 'cbLl1'", LinearLayout.class);
        target.cbLl2 = Utils.findRequiredViewAsType(source, R.id.ll_cb2, "field 'cbLl2'", LinearLayout.class);
        target.hintTv = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'hintTv'", TextView.class);
        // Found as a plain View first because it serves both the nextBtn field and the click
        // listener. The description string names both in the error thrown when the view is
        // missing.
        view = Utils.findRequiredView(source, R.id.btn_next, "field 'nextBtn' and method 'clickBtn'");
        target.nextBtn = Utils.castView(view, R.id.btn_next, "field 'nextBtn'", Button.class);
        btnNextView = view;
        // The debouncing listener drops a tap that arrives while an earlier one is still being
        // handled, so quick repeated taps reach clickBtn once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBtn();
            }
        });
        target.moneyEt = Utils.findRequiredViewAsType(source, R.id.et, "field 'moneyEt'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RechargeActivity target = this.target;
        // A second unbind throws instead of passing quietly, which makes a double unbind in the
        // activity's lifecycle visible.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.cbLl1 = null;
        target.cbLl2 = null;
        target.hintTv = null;
        target.nextBtn = null;
        target.moneyEt = null;

        btnNextView.setOnClickListener(null);
        btnNextView = null;
    }
}
