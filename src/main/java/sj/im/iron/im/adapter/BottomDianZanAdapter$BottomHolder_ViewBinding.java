/*
 * Fills the like-row holder's avatar and count fields from its item view, then clears them on
 * unbind. A missing or wrongly typed view id throws at construction, and unbinding twice throws
 * IllegalStateException.
 */
package sj.im.iron.im.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class BottomDianZanAdapter$BottomHolder_ViewBinding implements Unbinder {
  private BottomDianZanAdapter.BottomHolder target;

  @UiThread
  public BottomDianZanAdapter$BottomHolder_ViewBinding(BottomDianZanAdapter.BottomHolder target,
      View source) {
    this.target = target;

    target.iv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_dianzan, "field 'iv'", ImageView.class);
    target.numTv = Utils.findRequiredViewAsType(source, R.id.tv_num, "field 'numTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BottomDianZanAdapter.BottomHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind call fail the null check above.
    this.target = null;

    target.iv = null;
    target.numTv = null;
  }
}
