/*
 * Looks up each view that SeeRedPagReceiveActivity marks with @BindView and assigns it to the
 * matching field, then sets all those fields back to null on unbind. One constructor searches the
 * window's decor view, and the other searches a view it is given. Both fill the same twelve
 * fields.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;
import sj.im.iron.widget.TopBar;

public class SeeRedPagReceiveActivity_ViewBinding implements Unbinder {
  private SeeRedPagReceiveActivity target;

  @UiThread
  public SeeRedPagReceiveActivity_ViewBinding(SeeRedPagReceiveActivity target) {
    // The decor view is the root of the window, so every id in the activity's layout can be found
    // under it once the content view has been set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SeeRedPagReceiveActivity_ViewBinding(SeeRedPagReceiveActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when an id is missing or has another type, and the quoted field
    // name is used in that error message.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", TopBar.class);
    target.avaIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_my, "field 'avaIv'", ImageView.class);
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.tv_name_my, "field 'nameTv'", TextView.class);
    target.dateTv = Utils.findRequiredViewAsType(source, R.id.tv_date_my, "field 'dateTv'", TextView.class);
    target.moneyTv = Utils.findRequiredViewAsType(source, R.id.tv_money_my, "field 'moneyTv'", TextView.class);
    target.hintTv = Utils.findRequiredViewAsType(source, R.id.tv_hint_my, "field 'hintTv'", TextView.class);
    target.titleIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'titleIv'", ImageView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.tv_title_redpag, "field 'titleTv'", TextView.class);
    target.detailTv = Utils.findRequiredViewAsType(source, R.id.tv_detail, "field 'detailTv'", TextView.class);
    target.myselfLl = Utils.findRequiredViewAsType(source, R.id.ll_myself, "field 'myselfLl'", LinearLayout.class);
    target.firstLl = Utils.findRequiredViewAsType(source, R.id.ll_first_hint, "field 'firstLl'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SeeRedPagReceiveActivity target = this.target;
    // A second call to unbind throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this, every bound field of the activity is null, so code that touches these views
    // after unbind sees null.
    this.target = null;

    target.recyclerView = null;
    target.toolBar = null;
    target.avaIv = null;
    target.nameTv = null;
    target.dateTv = null;
    target.moneyTv = null;
    target.hintTv = null;
    target.titleIv = null;
    target.titleTv = null;
    target.detailTv = null;
    target.myselfLl = null;
    target.firstLl = null;
  }
}
