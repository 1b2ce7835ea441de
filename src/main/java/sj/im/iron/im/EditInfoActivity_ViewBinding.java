/*
 * Binds EditInfoActivity's views with ButterKnife. The constructor finds each view by id in the
 * source view and stores it in the activity field of the same name; Utils.findRequiredViewAsType
 * fails at once if a view is missing or has the wrong type, naming the field in the message.
 * unbind nulls those fields again so the activity's view references can be released.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class EditInfoActivity_ViewBinding implements Unbinder {
  private EditInfoActivity target;

  @UiThread
  public EditInfoActivity_ViewBinding(EditInfoActivity target) {
    // With no source view given, lookups run against the window's decor view, which holds the
    // whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditInfoActivity_ViewBinding(EditInfoActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.groupNameLl = Utils.findRequiredViewAsType(source, R.id.ll_groupName, "field 'groupNameLl'", LinearLayout.class);
    target.infoEt = Utils.findRequiredViewAsType(source, R.id.et_group_info, "field 'infoEt'", EditText.class);
    target.groupCostRl = Utils.findRequiredViewAsType(source, R.id.rl_groupCost, "field 'groupCostRl'", RelativeLayout.class);
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_groupName, "field 'nameEt'", EditText.class);
    target.costEt = Utils.findRequiredViewAsType(source, R.id.et_groupCost, "field 'costEt'", EditText.class);
    target.nextBtn = Utils.findRequiredViewAsType(source, R.id.tv_save, "field 'nextBtn'", TextView.class);
    target.cbLl1 = Utils.findRequiredViewAsType(source, R.id.ll_cb1, "field 'cbLl1'", LinearLayout.class);
    target.cbLl2 = Utils.findRequiredViewAsType(source, R.id.ll_cb2, "field 'cbLl2'", LinearLayout.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    EditInfoActivity target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later call fails at the check above.
    this.target = null;

    target.toolbar = null;
    target.groupNameLl = null;
    target.infoEt = null;
    target.groupCostRl = null;
    target.nameEt = null;
    target.costEt = null;
    target.nextBtn = null;
    target.cbLl1 = null;
    target.cbLl2 = null;
    target.titleView = null;
  }
}
