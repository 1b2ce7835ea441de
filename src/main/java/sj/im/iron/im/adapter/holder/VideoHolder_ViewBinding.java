/*
 * Looks up the thirteen views a VideoHolder needs in its item view by resource id, and later
 * releases them. The constructor finds each id in source, casts it to the declared widget type,
 * and stores it in the holder's package-private field of the same name. With ButterKnife's
 * required lookup, a missing view or one of another type raises an error, and the quoted string
 * names the field in that error. The unbind method is meant to run at most once. It drops its
 * holder reference first, so a second call throws, and then nulls every field so the holder stops
 * referencing the views.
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

public class VideoHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields are filled. It is set to null by unbind, and that null is how a
   * repeated unbind is detected.
   */
  private VideoHolder target;

  @UiThread
  public VideoHolder_ViewBinding(VideoHolder target, View source) {
    this.target = target;

    target.leftRl = Utils.findRequiredViewAsType(source, R.id.rl_voice_left, "field 'leftRl'", RelativeLayout.class);
    target.rightRl = Utils.findRequiredViewAsType(source, R.id.rl_voice_right, "field 'rightRl'", RelativeLayout.class);
    target.nameLeftTv = Utils.findRequiredViewAsType(source, R.id.tv_name_left, "field 'nameLeftTv'", TextView.class);
    target.nameRightTv = Utils.findRequiredViewAsType(source, R.id.tv_name_right, "field 'nameRightTv'", TextView.class);
    target.avatarLeftIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_left, "field 'avatarLeftIv'", ImageView.class);
    target.avatarRightIv = Utils.findRequiredViewAsType(source, R.id.iv_avatar_right, "field 'avatarRightIv'", ImageView.class);
    // The click areas here are RelativeLayouts, while the voice binding types its click areas as
    // LinearLayouts.
    target.leftClick = Utils.findRequiredViewAsType(source, R.id.rl_click_left, "field 'leftClick'", RelativeLayout.class);
    target.rightClick = Utils.findRequiredViewAsType(source, R.id.rl_click_right, "field 'rightClick'", RelativeLayout.class);
    target.leftFirstIv = Utils.findRequiredViewAsType(source, R.id.iv_first_img_left, "field 'leftFirstIv'", ImageView.class);
    target.rightFirstIv = Utils.findRequiredViewAsType(source, R.id.iv_first_img_right, "field 'rightFirstIv'", ImageView.class);
    target.leftPlay = Utils.findRequiredViewAsType(source, R.id.left_play, "field 'leftPlay'", ImageView.class);
    target.rightPlay = Utils.findRequiredViewAsType(source, R.id.right_play, "field 'rightPlay'", ImageView.class);
    target.failedIv = Utils.findRequiredViewAsType(source, R.id.iv_send_failed, "field 'failedIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.leftRl = null;
    target.rightRl = null;
    target.nameLeftTv = null;
    target.nameRightTv = null;
    target.avatarLeftIv = null;
    target.avatarRightIv = null;
    target.leftClick = null;
    target.rightClick = null;
    target.leftFirstIv = null;
    target.rightFirstIv = null;
    target.leftPlay = null;
    target.rightPlay = null;
    target.failedIv = null;
  }
}
