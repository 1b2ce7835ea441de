/*
 * Connects RedPagDetailActivity's view fields to the views in its layout, wires the open button,
 * and releases all of them on unbind. The one-argument constructor searches the activity's decor
 * view; the two-argument one searches any given root. Each lookup must find its view, or it fails
 * with the description that names the field. unbind may run only once.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.R;
import sj.im.iron.widget.TopBar;

public class RedPagDetailActivity_ViewBinding implements Unbinder {
  private RedPagDetailActivity target;

  /**
   * Kept so that unbind can remove the click listener after the open field has been cleared.
   */
  private View openTvView;

  @UiThread
  public RedPagDetailActivity_ViewBinding(RedPagDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RedPagDetailActivity_ViewBinding(final RedPagDetailActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_open, "field 'openTv' and method 'openRed'");
    target.openTv = Utils.castView(view, R.id.tv_open, "field 'openTv'", TextView.class);
    openTvView = view;
    // The debouncing listener suppresses taps in quick succession, so one double tap does not
    // normally send openRed's request twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openRed(p0);
      }
    });
    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avatarIv'", ImageView.class);
    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", TopBar.class);
    target.qunhongbaoRl = Utils.findRequiredViewAsType(source, R.id.rl_qunhongbao, "field 'qunhongbaoRl'", RelativeLayout.class);
    target.sirenhongbaoRl = Utils.findRequiredViewAsType(source, R.id.rl_sirenhongbao, "field 'sirenhongbaoRl'", RelativeLayout.class);
    target.leftAvatarIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_left, "field 'leftAvatarIv'", ImageView.class);
    target.leftNameTv = Utils.findRequiredViewAsType(source, R.id.tv_name_left, "field 'leftNameTv'", TextView.class);
    target.rightAvatarIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_right, "field 'rightAvatarIv'", ImageView.class);
    target.rightNameTv = Utils.findRequiredViewAsType(source, R.id.tv_name_right, "field 'rightNameTv'", TextView.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.tv_red_title, "field 'titleTv'", TextView.class);
    target.moneyTv = Utils.findRequiredViewAsType(source, R.id.tv_money, "field 'moneyTv'", TextView.class);
    target.hintTv = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'hintTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RedPagDetailActivity target = this.target;
    // target is nulled just below, so a second unbind stops here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.openTv = null;
    target.avatarIv = null;
    target.toolBar = null;
    target.qunhongbaoRl = null;
    target.sirenhongbaoRl = null;
    target.leftAvatarIv = null;
    target.leftNameTv = null;
    target.rightAvatarIv = null;
    target.rightNameTv = null;
    target.titleTv = null;
    target.moneyTv = null;
    target.hintTv = null;

    // Detaching the listener keeps a late tap from calling openRed on an unbound activity.
    openTvView.setOnClickListener(null);
    openTvView = null;
  }
}
