/*
 * Binds GroupDetailActivity's views with ButterKnife and wires the avatar click. The constructor
 * finds each required view by id in the source view, which is the window's decor view by default,
 * and stores it in the activity field of the same name, failing at once if a view is missing or of
 * the wrong type. The avatar view is also kept in this object, with a debouncing listener that
 * calls clickGroupIcon. unbind nulls every activity field, then removes that listener and drops
 * the kept view; a second unbind throws.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.kyleduo.switchbutton.SwitchButton;

import sj.im.iron.R;
import sj.im.iron.widget.TopBar;

public class GroupDetailActivity_ViewBinding implements Unbinder {
  private GroupDetailActivity target;

  /**
   * Kept here so unbind can detach the click listener after the activity's avatarIv field is
   * nulled.
   */
  private View avatarView;

  @UiThread
  public GroupDetailActivity_ViewBinding(GroupDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupDetailActivity_ViewBinding(final GroupDetailActivity target, View source) {
    this.target = target;

    target.toolBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolBar'", TopBar.class);
    View view;
    // The avatar is looked up once as a plain View and then cast, because it serves both as a
    // field and as a click source; the description text names both uses for error messages.
    view = Utils.findRequiredView(source, R.id.iv_avatar, "field 'avatarIv' and method 'clickGroupIcon'");
    target.avatarIv = Utils.castView(view, R.id.iv_avatar, "field 'avatarIv'", ImageView.class);
    avatarView = view;
    // DebouncingOnClickListener drops a click that follows another too quickly, so rapid taps
    // trigger clickGroupIcon once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickGroupIcon();
      }
    });
    target.groupNameTv = Utils.findRequiredViewAsType(source, R.id.tv_group_name, "field 'groupNameTv'", TextView.class);
    target.groupIdTv = Utils.findRequiredViewAsType(source, R.id.tv_group_id, "field 'groupIdTv'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.countTv = Utils.findRequiredViewAsType(source, R.id.tv_group_count, "field 'countTv'", TextView.class);
    // Several fields named as edit texts are bound as TextView; the class check passes for any
    // TextView, including an EditText in the layout.
    target.groupNameEt = Utils.findRequiredViewAsType(source, R.id.tv_groupName, "field 'groupNameEt'", TextView.class);
    target.infoEt = Utils.findRequiredViewAsType(source, R.id.tv_groupInfo, "field 'infoEt'", TextView.class);
    target.gongGaoET = Utils.findRequiredViewAsType(source, R.id.tv_groupGongGao, "field 'gongGaoET'", TextView.class);
    target.myNameEt = Utils.findRequiredViewAsType(source, R.id.tv_MyName, "field 'myNameEt'", TextView.class);
    target.joinCostEt = Utils.findRequiredViewAsType(source, R.id.tv_joinCost, "field 'joinCostEt'", TextView.class);
    target.shareRl = Utils.findRequiredViewAsType(source, R.id.rl_share, "field 'shareRl'", RelativeLayout.class);
    target.ruqunkaRl = Utils.findRequiredViewAsType(source, R.id.rl_ruqunka, "field 'ruqunkaRl'", RelativeLayout.class);
    target.yaoQingKaswitchButton = Utils.findRequiredViewAsType(source, R.id.sb_yaoqingka, "field 'yaoQingKaswitchButton'", SwitchButton.class);
    target.yaoqingkaRl = Utils.findRequiredViewAsType(source, R.id.rl_yaoqingka, "field 'yaoqingkaRl'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupDetailActivity target = this.target;
    // target is cleared before the fields so repeated unbinds fail here instead of working on a
    // released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolBar = null;
    target.avatarIv = null;
    target.groupNameTv = null;
    target.groupIdTv = null;
    target.recyclerView = null;
    target.countTv = null;
    target.groupNameEt = null;
    target.infoEt = null;
    target.gongGaoET = null;
    target.myNameEt = null;
    target.joinCostEt = null;
    target.shareRl = null;
    target.ruqunkaRl = null;
    target.yaoQingKaswitchButton = null;
    target.yaoqingkaRl = null;

    // Removing the listener drops its reference to the activity, which the anonymous class holds
    // through the final target parameter.
    avatarView.setOnClickListener(null);
    avatarView = null;
  }
}
