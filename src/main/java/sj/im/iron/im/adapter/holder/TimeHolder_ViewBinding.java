/*
 * Assigns TimeHolder's msgTv from the item view and clears it on unbind. The lookup throws if the
 * id is absent or not a TextView.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class TimeHolder_ViewBinding implements Unbinder {
  private TimeHolder target;

  @UiThread
  public TimeHolder_ViewBinding(TimeHolder target, View source) {
    this.target = target;

    target.msgTv = Utils.findRequiredViewAsType(source, R.id.tv_msg, "field 'msgTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimeHolder target = this.target;
    // Second unbind throws since target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.msgTv = null;
  }
}
