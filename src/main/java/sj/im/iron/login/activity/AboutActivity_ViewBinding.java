/*
 * Attaches AboutActivity's toolbar and text view to its fields and sends clicks on the protocol
 * view to clickAgreement; unbind undoes both. The constructor must run after the activity's layout
 * is set, because each lookup throws when its id is missing. unbind may run only once.
 */
package sj.im.iron.login.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.widget.TopBar;
import sj.im.iron.R;

/**
 * Binds AboutActivity's views and click handlers, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class AboutActivity_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind. A null here is how a second unbind is detected.
     */
    private AboutActivity target;

    /**
     * Kept only so unbind can remove the listener, since the activity has no field for this view.
     */
    private View aboutProtocolView;

    @UiThread
    public AboutActivity_ViewBinding(AboutActivity target) {
        // Searches the whole window, so it works from onCreate once setContentView has run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AboutActivity_ViewBinding(final AboutActivity target, View source) {
        this.target = target;

        View view;
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
        target.cropTv = Utils.findRequiredViewAsType(source, R.id.about_crop, "field 'cropTv'", TextView.class);
        view = Utils.findRequiredView(source, R.id.about_protocol, "method 'clickAgreement'");
        aboutProtocolView = view;
        // The debouncing listener ignores further clicks until its posted reset runs, so a quick
        // double tap calls clickAgreement once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickAgreement();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        AboutActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields are touched, so a repeated call fails at the check above
        // instead of running again.
        this.target = null;

        target.toolbar = null;
        target.cropTv = null;

        aboutProtocolView.setOnClickListener(null);
        aboutProtocolView = null;
    }
}
