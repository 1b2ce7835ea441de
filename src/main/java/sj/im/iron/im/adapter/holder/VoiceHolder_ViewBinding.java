/*
 * Looks up the twelve views a VoiceHolder needs in its item view by resource id, and releases them
 * on unbind. The constructor finds each id in source, casts it to the declared widget type, and
 * stores it in the holder's field of the same name. A missing view or one of the wrong type raises
 * an error, and the quoted string names the field in that error. The unbind method clears its
 * holder reference first, so a second call throws, and then nulls every field.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class VoiceHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields are filled. It is null after unbind, and that null is what makes a
   * repeated unbind fail.
   */
  private VoiceHolder target;

  @UiThread
  public VoiceHolder_ViewBinding(VoiceHolder target, View source) {
    this.target = target;

    target.leftRl = Utils.findRequiredViewAsType(source, R.id.rl_voice_left, "field 'leftRl'", RelativeLayout.class);
    target.rightRl = Utils.findRequiredViewAsType(source, R.id.rl_voice_right, "field 'rightRl'", RelativeLayout.class);
    target.nameLeftTv = Utils.findRequiredViewAsType(source, R.id.tv_name_left, "field 'nameLeftTv'", TextView.class);
    target.nameRightTv = Utils.findRequiredViewAsType(source, R.id.tv_name_right, "field 'nameRightTv'", TextView.class);
    target.avatarLeftIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_left, "field 'avatarLeftIv'", ImageView.class);
    target.avatarRightIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_right, "field 'avatarRightIv'", ImageView.class);
    // The bubble tap areas are typed as LinearLayout to match the leftClickLl and rightClickLl
    // fields that VoiceHolder uses for playback clicks.
    target.leftClickLl = Utils.findRequiredViewAsType(source, R.id.ll_left_click, "field 'leftClickLl'", LinearLayout.class);
    target.rightClickLl = Utils.findRequiredViewAsType(source, R.id.ll_right_click, "field 'rightClickLl'", LinearLayout.class);
    target.leftPointIv = Utils.findRequiredViewAsType(source, R.id.iv_left_point, "field 'leftPointIv'", ImageView.class);
    target.failedIv = Utils.findRequiredViewAsType(source, R.id.iv_send_failed, "field 'failedIv'", ImageView.class);
    target.longLeftTv = Utils.findRequiredViewAsType(source, R.id.tv_long_left, "field 'longLeftTv'", TextView.class);
    target.longRightTv = Utils.findRequiredViewAsType(source, R.id.tv_long_right, "field 'longRightTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VoiceHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.leftRl = null;
    target.rightRl = null;
    target.nameLeftTv = null;
    target.nameRightTv = null;
    target.avatarLeftIv = null;
    target.avatarRightIv = null;
    target.leftClickLl = null;
    target.rightClickLl = null;
    target.leftPointIv = null;
    target.failedIv = null;
    target.longLeftTv = null;
    target.longRightTv = null;
  }
}
