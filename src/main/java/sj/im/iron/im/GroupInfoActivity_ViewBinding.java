/*
 * Binds and clears the view fields of GroupInfoActivity. The two-argument constructor looks up ten
 * views by id under the given root. findRequiredViewAsType throws when a view is missing or has
 * the wrong type, and the message names the field. The one-argument form uses the activity
 * window's decor view as that root. unbind nulls every bound field and the target reference, so
 * calling it a second time throws.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;
import sj.im.iron.widget.TopBar;

public class GroupInfoActivity_ViewBinding implements Unbinder {
  private GroupInfoActivity target;

  @UiThread
  public GroupInfoActivity_ViewBinding(GroupInfoActivity target) {
    // Searches the whole window, so the activity's content view must already be set before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupInfoActivity_ViewBinding(GroupInfoActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.joinBtn = Utils.findRequiredViewAsType(source, R.id.btn_join, "field 'joinBtn'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
    target.groupIdTv = Utils.findRequiredViewAsType(source, R.id.tv_group_id, "field 'groupIdTv'", TextView.class);
    target.nameGroupTv = Utils.findRequiredViewAsType(source, R.id.tv_group_name, "field 'nameGroupTv'", TextView.class);
    target.groupNameEt = Utils.findRequiredViewAsType(source, R.id.et_groupName, "field 'groupNameEt'", EditText.class);
    target.groupInfoEt = Utils.findRequiredViewAsType(source, R.id.et_groupInfo, "field 'groupInfoEt'", EditText.class);
    target.groupNoticeEt = Utils.findRequiredViewAsType(source, R.id.et_groupnotice, "field 'groupNoticeEt'", EditText.class);
    target.countTv = Utils.findRequiredViewAsType(source, R.id.tv_group_count, "field 'countTv'", TextView.class);
    target.avaIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avaIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupInfoActivity target = this.target;
    // A cleared target means unbind already ran; this throws instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.joinBtn = null;
    target.toolbar = null;
    target.groupIdTv = null;
    target.nameGroupTv = null;
    target.groupNameEt = null;
    target.groupInfoEt = null;
    target.groupNoticeEt = null;
    target.countTv = null;
    target.avaIv = null;
  }
}
