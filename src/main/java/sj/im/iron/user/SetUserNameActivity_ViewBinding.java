/*
 * Sets SetUserNameActivity's toolbar and name input from its layout and nulls them in unbind. No
 * listeners are involved. The constructor needs the layout already set, and unbind may run only
 * once.
 */
package sj.im.iron.user;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.widget.TopBar;
import sj.im.iron.R;

/**
 * Binds SetUserNameActivity's views, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class SetUserNameActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null in unbind; a null value makes any further unbind throw.
     */
    private SetUserNameActivity target;

    @UiThread
    public SetUserNameActivity_ViewBinding(SetUserNameActivity target) {
        // The decor view contains the inflated content, so lookups by id succeed after
        // setContentView.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SetUserNameActivity_ViewBinding(SetUserNameActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
        // Throws IllegalStateException with "field 'nameEt'" in the message if R.id.et_name is
        // missing or is not an EditText.
        target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'nameEt'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SetUserNameActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the activity's fields are null, so code reading them after unbind must check
        // first.
        target.toolbar = null;
        target.nameEt = null;
    }
}
