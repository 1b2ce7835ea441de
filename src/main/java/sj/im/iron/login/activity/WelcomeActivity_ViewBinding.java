/*
 * Connects WelcomeActivity's pager, dot strip, root layout and login button to its fields, and
 * makes a click on the button call login. unbind nulls the fields and removes the listener, whose
 * view is kept in a field of its own so it can still be reached after the activity's field is
 * cleared. Build after the layout is set and unbind once.
 */
package sj.im.iron.login.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.R;

/**
 * Binds WelcomeActivity's views and click handlers, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class WelcomeActivity_ViewBinding implements Unbinder {
    private WelcomeActivity target;

    /**
     * Second reference to the login button, kept so unbind can detach the listener after
     * target.loginBtn is set to null.
     */
    private View btnLoginView;

    @UiThread
    public WelcomeActivity_ViewBinding(WelcomeActivity target) {
        // Uses the window's decor view as the search root, covering the whole content layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
        this.target = target;

        View view;
        target.vp = Utils.findRequiredViewAsType(source, R.id.vp, "field 'vp'", ViewPager.class);
        target.dotLl = Utils.findRequiredViewAsType(source, R.id.ll_dot, "field 'dotLl'", LinearLayout.class);
        target.rootRl = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootRl'", RelativeLayout.class);
        // One lookup serves both the loginBtn field and the click binding; the description names
        // both for the error message if the id is missing.
        view = Utils.findRequiredView(source, R.id.btn_login, "field 'loginBtn' and method 'login'");
        // castView checks that the found view is a Button and throws with the field name
        // otherwise.
        target.loginBtn = Utils.castView(view, R.id.btn_login, "field 'loginBtn'", Button.class);
        btnLoginView = view;
        // Debounced: a second tap before the posted reset runs is ignored, so login is not called
        // twice by a double tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.login();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        WelcomeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.vp = null;
        target.dotLl = null;
        target.rootRl = null;
        target.loginBtn = null;

        // Removing the listener releases the anonymous class and its captured activity from the
        // button.
        btnLoginView.setOnClickListener(null);
        btnLoginView = null;
    }
}
