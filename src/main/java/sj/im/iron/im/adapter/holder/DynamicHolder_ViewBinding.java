/*
 * Links msgTv of a DynamicHolder to the R.id.tv_msg view and clears it on unbind; ButterKnife.bind
 * in the holder's constructor creates this binding.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class DynamicHolder_ViewBinding implements Unbinder {
  private DynamicHolder target;

  @UiThread
  public DynamicHolder_ViewBinding(DynamicHolder target, View source) {
    this.target = target;

    target.msgTv = Utils.findRequiredViewAsType(source, R.id.tv_msg, "field 'msgTv'", TextView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    DynamicHolder target = this.target;
    // Unbinding twice throws, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTv = null;
  }
}
