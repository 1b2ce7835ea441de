/*
 * Assigns the three ButterKnife-annotated views of RedPagHolder from the item view and clears them
 * on unbind. Each lookup throws, naming the field, if the id is absent or the view has another
 * type.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class RedPagHolder_ViewBinding implements Unbinder {
  private RedPagHolder target;

  @UiThread
  public RedPagHolder_ViewBinding(RedPagHolder target, View source) {
    this.target = target;

    target.failedIv = Utils.findRequiredViewAsType(source, R.id.iv_send_failed, "field 'failedIv'", ImageView.class);
    target.redPagLeft = Utils.findRequiredViewAsType(source, R.id.rl_red_pag_left, "field 'redPagLeft'", RelativeLayout.class);
    target.redPagRight = Utils.findRequiredViewAsType(source, R.id.rl_red_pag_right, "field 'redPagRight'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RedPagHolder target = this.target;
    // Nulling target on the first unbind makes any second call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.failedIv = null;
    target.redPagLeft = null;
    target.redPagRight = null;
  }
}
