/*
 * Assigns the red-envelope detail row's avatar, name, date and amount views into its holder by id,
 * and nulls them again on unbind. Each lookup throws IllegalStateException, naming the field, when
 * the id is missing or the view has the wrong type. A second unbind throws as well.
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

public class RedPagDetailAdapter$RedDetailHolder_ViewBinding implements Unbinder {
  private RedPagDetailAdapter.RedDetailHolder target;

  @UiThread
  public RedPagDetailAdapter$RedDetailHolder_ViewBinding(RedPagDetailAdapter.RedDetailHolder target,
      View source) {
    this.target = target;

    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avatarIv'", ImageView.class);
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameTv'", TextView.class);
    target.dateTv = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'dateTv'", TextView.class);
    target.moneyTv = Utils.findRequiredViewAsType(source, R.id.tv_money, "field 'moneyTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RedPagDetailAdapter.RedDetailHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target before the fields lets the check above catch repeated calls.
    this.target = null;

    target.avatarIv = null;
    target.nameTv = null;
    target.dateTv = null;
    target.moneyTv = null;
  }
}
