/*
 * Assigns SearchGroupActivity's six view fields from its layout and clears them on unbind. The
 * one-argument constructor looks in the activity's decor view. Each lookup must find a view of the
 * stated type, or it fails with a message that names the field. No click listeners are attached
 * here.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class SearchGroupActivity_ViewBinding implements Unbinder {
  private SearchGroupActivity target;

  @UiThread
  public SearchGroupActivity_ViewBinding(SearchGroupActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchGroupActivity_ViewBinding(SearchGroupActivity target, View source) {
    this.target = target;

    target.searchEt = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'searchEt'", EditText.class);
    target.groupRl = Utils.findRequiredViewAsType(source, R.id.rl_group, "field 'groupRl'", RelativeLayout.class);
    target.groupNameTv = Utils.findRequiredViewAsType(source, R.id.tv_group_name, "field 'groupNameTv'", TextView.class);
    target.groupIdTv = Utils.findRequiredViewAsType(source, R.id.tv_id, "field 'groupIdTv'", TextView.class);
    target.noExistRl = Utils.findRequiredViewAsType(source, R.id.rl_not_exist, "field 'noExistRl'", RelativeLayout.class);
    target.avaIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avaIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchGroupActivity target = this.target;
    // target is nulled just below, so a second unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to its views.
    target.searchEt = null;
    target.groupRl = null;
    target.groupNameTv = null;
    target.groupIdTv = null;
    target.noExistRl = null;
    target.avaIv = null;
  }
}
