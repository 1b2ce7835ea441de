/*
 * Fills SmsCodeActivity's SMS input, hint, login and protocol text fields from its layout, and
 * clears them in unbind. There are no click bindings, so both constructor and unbind only assign
 * fields. Construct after setContentView and unbind once.
 */
package sj.im.iron.login.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import sj.im.iron.R;

/**
 * Binds SmsCodeActivity's views, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class SmsCodeActivity_ViewBinding implements Unbinder {
    /**
     * Held between construction and unbind; null afterwards marks the binding as spent.
     */
    private SmsCodeActivity target;

    @UiThread
    public SmsCodeActivity_ViewBinding(SmsCodeActivity target) {
        // Searches from the decor view, so any view in the window can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SmsCodeActivity_ViewBinding(SmsCodeActivity target, View source) {
        this.target = target;

        // Throws with the field name in the message if R.id.et_sms is missing or not a
        // MaterialEditText, so a layout change surfaces at bind time.
        target.smsEt = Utils.findRequiredViewAsType(source, R.id.et_sms, "field 'smsEt'", MaterialEditText.class);
        target.hintTv = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'hintTv'", TextView.class);
        target.loginTv = Utils.findRequiredViewAsType(source, R.id.tv_login, "field 'loginTv'", TextView.class);
        target.protoTv = Utils.findRequiredViewAsType(source, R.id.tv_proto, "field 'protoTv'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SmsCodeActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulled first so that calling unbind twice throws rather than silently repeating.
        this.target = null;

        target.smsEt = null;
        target.hintTv = null;
        target.loginTv = null;
        target.protoTv = null;
    }
}
