/*
 * Links the failedIv field of an AiteHolder to the R.id.iv_send_failed view, and clears it on
 * unbind; ButterKnife.bind in the holder's constructor creates this binding.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class AiteHolder_ViewBinding implements Unbinder {
  private AiteHolder target;

  @UiThread
  public AiteHolder_ViewBinding(AiteHolder target, View source) {
    this.target = target;

    target.failedIv = Utils.findRequiredViewAsType(source, R.id.iv_send_failed, "field 'failedIv'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    AiteHolder target = this.target;
    // A second unbind throws, because the target is nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.failedIv = null;
  }
}
