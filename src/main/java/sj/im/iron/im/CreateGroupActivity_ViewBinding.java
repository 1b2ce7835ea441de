/*
 * Assigns the activity's annotated view fields by id from a root view and clears them again on
 * unbind. Each lookup throws if the view is missing or has the wrong type, and the exception
 * message names the field.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;
import sj.im.iron.widget.TopBar;

public class CreateGroupActivity_ViewBinding implements Unbinder {
  private CreateGroupActivity target;

  @UiThread
  public CreateGroupActivity_ViewBinding(CreateGroupActivity target) {
    // Without an explicit root, the window's decor view is searched, so this must run after the
    // content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CreateGroupActivity_ViewBinding(CreateGroupActivity target, View source) {
    this.target = target;

    target.topBar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'topBar'", TopBar.class);
    target.titleTv = Utils.findRequiredViewAsType(source, R.id.tv_title_name, "field 'titleTv'", TextView.class);
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_groupName, "field 'nameEt'", EditText.class);
    target.infoEt = Utils.findRequiredViewAsType(source, R.id.et_groupInfo, "field 'infoEt'", TextView.class);
    target.costEt = Utils.findRequiredViewAsType(source, R.id.et_groupCost, "field 'costEt'", EditText.class);
    target.commitTv = Utils.findRequiredViewAsType(source, R.id.tv_commit, "field 'commitTv'", TextView.class);
    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar, "field 'avatarIv'", ImageView.class);
    target.protoTv = Utils.findRequiredViewAsType(source, R.id.tv_proto, "field 'protoTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CreateGroupActivity target = this.target;
    // Clearing target first makes a second call throw. Nulling the fields lets the views be
    // released while the activity itself lives on.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topBar = null;
    target.titleTv = null;
    target.nameEt = null;
    target.infoEt = null;
    target.costEt = null;
    target.commitTv = null;
    target.avatarIv = null;
    target.protoTv = null;
  }
}
