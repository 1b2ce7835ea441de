/*
 * Binds the profile screen's views and clicks to the activity. The constructor looks up each view
 * by id under the given root and stores it in the matching activity field. For the six clickable
 * rows it also attaches a listener that calls the activity's click method, and keeps the row here
 * so unbind can later detach that listener. unbind may run once; afterwards the activity's view
 * fields are null and no row calls back into it.
 */
package sj.im.iron.user;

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

public class UpDateUserDetailActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as its already-cleared marker.
   */
  private UpDateUserDetailActivity target;

  private View avatarRlView;

  private View nameRlView;

  private View sexRlView;

  private View balanceRlView;

  private View aboutRlView;

  private View loginOutRlView;

  @UiThread
  public UpDateUserDetailActivity_ViewBinding(UpDateUserDetailActivity target) {
    // Searches from the window's decor view, so the ids are found anywhere in the activity's
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UpDateUserDetailActivity_ViewBinding(final UpDateUserDetailActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequired* throws when the id is missing or the view has another type; the quoted text
    // names the field in that error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
    // The row is fetched as a plain View first so the same object can be cast into the typed field
    // and also kept in avatarRlView for its listener.
    view = Utils.findRequiredView(source, R.id.rl_avatar, "field 'avatarRl' and method 'clickAvatar'");
    target.avatarRl = Utils.castView(view, R.id.rl_avatar, "field 'avatarRl'", RelativeLayout.class);
    avatarRlView = view;
    // DebouncingOnClickListener drops further clicks until the main thread has run once more, and
    // this gate is shared by all such listeners, so a quick double tap calls clickAvatar a single
    // time.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAvatar();
      }
    });
    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avatarIv'", ImageView.class);
    target.avatarIv2 = Utils.findRequiredViewAsType(source, R.id.iv_avatar2, "field 'avatarIv2'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.rl_name, "field 'nameRl' and method 'clickName'");
    target.nameRl = Utils.castView(view, R.id.rl_name, "field 'nameRl'", RelativeLayout.class);
    nameRlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickName();
      }
    });
    target.nameTv = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'nameTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_sex, "field 'sexRl' and method 'clickSex'");
    target.sexRl = Utils.castView(view, R.id.rl_sex, "field 'sexRl'", RelativeLayout.class);
    sexRlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSex();
      }
    });
    target.sexTv = Utils.findRequiredViewAsType(source, R.id.tv_sex, "field 'sexTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_balance, "field 'balanceRl' and method 'clickBalance'");
    target.balanceRl = Utils.castView(view, R.id.rl_balance, "field 'balanceRl'", RelativeLayout.class);
    balanceRlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBalance();
      }
    });
    target.balanceTv = Utils.findRequiredViewAsType(source, R.id.tv_balance, "field 'balanceTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.rl_about, "field 'aboutRl' and method 'clickAbout'");
    target.aboutRl = Utils.castView(view, R.id.rl_about, "field 'aboutRl'", RelativeLayout.class);
    aboutRlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAbout();
      }
    });
    // The log-out row is bound like the others; its activity field keeps the name login_outRl.
    view = Utils.findRequiredView(source, R.id.rl_login_out, "field 'login_outRl' and method 'clickLoginOut'");
    target.login_outRl = Utils.castView(view, R.id.rl_login_out, "field 'login_outRl'", RelativeLayout.class);
    loginOutRlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLoginOut();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpDateUserDetailActivity target = this.target;
    // A second unbind throws, so each binding must be paired with exactly one unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity fields lets the views be collected even if the activity object
    // outlives its layout.
    target.toolbar = null;
    target.avatarRl = null;
    target.avatarIv = null;
    target.avatarIv2 = null;
    target.nameRl = null;
    target.nameTv = null;
    target.sexRl = null;
    target.sexTv = null;
    target.balanceRl = null;
    target.balanceTv = null;
    target.aboutRl = null;
    target.login_outRl = null;

    // The listeners are removed before the references go, because each anonymous listener holds
    // the activity and would keep it reachable from the view.
    avatarRlView.setOnClickListener(null);
    avatarRlView = null;
    nameRlView.setOnClickListener(null);
    nameRlView = null;
    sexRlView.setOnClickListener(null);
    sexRlView = null;
    balanceRlView.setOnClickListener(null);
    balanceRlView = null;
    aboutRlView.setOnClickListener(null);
    aboutRlView = null;
    loginOutRlView.setOnClickListener(null);
    loginOutRlView = null;
  }
}
