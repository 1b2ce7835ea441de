/*
 * Links the nine layout, name, avatar, image and failed-icon fields of a PhotoHolder to their R.id
 * views, and clears them all on unbind. ButterKnife.bind in the holder's constructor creates this
 * binding, so every field is set before setData runs.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class PhotoHolder_ViewBinding implements Unbinder {
  private PhotoHolder target;

  @UiThread
  public PhotoHolder_ViewBinding(PhotoHolder target, View source) {
    this.target = target;

    target.leftRl = Utils.findRequiredViewAsType(source, R.id.rl_voice_left, "field 'leftRl'", RelativeLayout.class);
    target.rightRl = Utils.findRequiredViewAsType(source, R.id.rl_voice_right, "field 'rightRl'", RelativeLayout.class);
    target.nameLeftTv = Utils.findRequiredViewAsType(source, R.id.tv_name_left, "field 'nameLeftTv'", TextView.class);
    target.nameRightTv = Utils.findRequiredViewAsType(source, R.id.tv_name_right, "field 'nameRightTv'", TextView.class);
    target.avatarLeftIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_left, "field 'avatarLeftIv'", ImageView.class);
    target.avatarRightIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_right, "field 'avatarRightIv'", ImageView.class);
    target.leftIv = Utils.findRequiredViewAsType(source, R.id.iv_left, "field 'leftIv'", ImageView.class);
    target.rightIv = Utils.findRequiredViewAsType(source, R.id.iv_right, "field 'rightIv'", ImageView.class);
    target.failedIv = Utils.findRequiredViewAsType(source, R.id.iv_send_failed, "field 'failedIv'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    PhotoHolder target = this.target;
    // Unbinding twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each field bound above, so the holder keeps no view references after unbind.
    target.leftRl = null;
    target.rightRl = null;
    target.nameLeftTv = null;
    target.nameRightTv = null;
    target.avatarLeftIv = null;
    target.avatarRightIv = null;
    target.leftIv = null;
    target.rightIv = null;
    target.failedIv = null;
  }
}
