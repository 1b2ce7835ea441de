/*
 * Binds the three annotated fields of UserDetailActivity to layout views by id, failing with an
 * error that names the field if a view is missing or of the wrong type. unbind clears the same
 * fields again.
 */
package sj.im.iron.login.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class UserDetailActivity_ViewBinding implements Unbinder {
  private UserDetailActivity target;

  @UiThread
  public UserDetailActivity_ViewBinding(UserDetailActivity target) {
    // Without an explicit root, the views are looked up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserDetailActivity_ViewBinding(UserDetailActivity target, View source) {
    this.target = target;

    target.avatarIv = Utils.findRequiredViewAsType(source, R.id.iv_user, "field 'avatarIv'", ImageView.class);
    target.sexRg = Utils.findRequiredViewAsType(source, R.id.rg_sex, "field 'sexRg'", RadioGroup.class);
    target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'nameEt'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserDetailActivity target = this.target;
    // unbind may run only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarIv = null;
    target.sexRg = null;
    target.nameEt = null;
  }
}
