/*
 * Copies five views of LoginActivity's layout into its fields by id, and nulls them again in
 * unbind. It registers no listeners, so unbind only drops references. The binding must be built
 * after the layout is set, and unbind called at most once.
 */
package sj.im.iron.login.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import sj.im.iron.R;

/**
 * Binds LoginActivity's views, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class LoginActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind relies on this to reject a second call.
     */
    private LoginActivity target;

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target) {
        // Uses the decor view as the search root, which covers everything setContentView inflated.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public LoginActivity_ViewBinding(LoginActivity target, View source) {
        this.target = target;

        // Throws IllegalStateException naming the field when R.id.et_phone is absent or is not a
        // MaterialEditText; the quoted text is used only in that message.
        target.phoneEt = Utils.findRequiredViewAsType(source, R.id.et_phone, "field 'phoneEt'", MaterialEditText.class);
        target.codeTv = Utils.findRequiredViewAsType(source, R.id.tv_getSmsCode, "field 'codeTv'", TextView.class);
        target.protoTv = Utils.findRequiredViewAsType(source, R.id.tv_proto, "field 'protoTv'", TextView.class);
        target.animIv = Utils.findRequiredViewAsType(source, R.id.iv_anim, "field 'animIv'", ImageView.class);
        // The RelativeLayout bound last; order does not matter, since each lookup is independent.
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LoginActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Drops the activity's references to the views, so the fields read null after unbind and
        // must not be used by later callbacks.
        target.phoneEt = null;
        target.codeTv = null;
        target.protoTv = null;
        target.animIv = null;
        target.container = null;
    }
}
