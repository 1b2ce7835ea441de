/*
 * Connects GroupInfoUpdateActivity's twelve view fields to the layout. The constructors look up
 * each view by id under a root view (by default the window's decor view) and assign it to the
 * matching field, and unbind sets every field back to null once.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class GroupInfoUpdateActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the bindings as already cleared.
   */
  private GroupInfoUpdateActivity target;

  @UiThread
  public GroupInfoUpdateActivity_ViewBinding(GroupInfoUpdateActivity target) {
    // The single-argument form searches the activity's whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupInfoUpdateActivity_ViewBinding(GroupInfoUpdateActivity target, View source) {
    this.target = target;

    // Butter Knife's findRequiredViewAsType throws if the id is absent or the view has another
    // type; the quoted field name goes into that error message.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.group_update_toolbar, "field 'toolbar'", Toolbar.class);
    target.infoEt = Utils.findRequiredViewAsType(source, R.id.group_update_et_group_info, "field 'infoEt'", EditText.class);
    target.groupCostRl = Utils.findRequiredViewAsType(source, R.id.group_update_rl_groupCost, "field 'groupCostRl'", RelativeLayout.class);
    target.saveTv = Utils.findRequiredViewAsType(source, R.id.group_update_tv_save, "field 'saveTv'", TextView.class);
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.group_update_et_groupName, "field 'nameEt'", EditText.class);
    target.costRgLine1 = Utils.findRequiredViewAsType(source, R.id.group_update_rg_cost_line1, "field 'costRgLine1'", RadioGroup.class);
    target.costRgLine2 = Utils.findRequiredViewAsType(source, R.id.group_update_rg_cost_line2, "field 'costRgLine2'", RadioGroup.class);
    target.costEt = Utils.findRequiredViewAsType(source, R.id.group_update_et_groupCost, "field 'costEt'", EditText.class);
    target.groupNoticeEt = Utils.findRequiredViewAsType(source, R.id.group_update_et_groupNotice, "field 'groupNoticeEt'", EditText.class);
    target.groupMarkName = Utils.findRequiredViewAsType(source, R.id.group_update_et_groupMarkName, "field 'groupMarkName'", EditText.class);
    target.nineRb = Utils.findRequiredViewAsType(source, R.id.rb_9, "field 'nineRb'", RadioButton.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.group_update_tv_title, "field 'titleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupInfoUpdateActivity target = this.target;
    // Calling unbind a second time throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind call hits the check above.
    this.target = null;

    target.toolbar = null;
    target.infoEt = null;
    target.groupCostRl = null;
    target.saveTv = null;
    target.nameEt = null;
    target.costRgLine1 = null;
    target.costRgLine2 = null;
    target.costEt = null;
    target.groupNoticeEt = null;
    target.groupMarkName = null;
    target.nineRb = null;
    target.titleView = null;
  }
}
