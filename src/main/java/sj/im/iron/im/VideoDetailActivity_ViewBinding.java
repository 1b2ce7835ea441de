/*
 * Binds the video detail screen's views into its activity's fields and sends taps on the avatar,
 * like-row and back views to the activity's handler methods. The constructor looks up each view by
 * id and casts it. Where a handler is bound, it attaches a debouncing click listener and keeps
 * that view so unbind can detach the listener later. unbind undoes all of this once: it nulls each
 * field it set, removes the three listeners and clears the target, so a second call throws.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class VideoDetailActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null here to detect a repeated call.
   */
  private VideoDetailActivity target;

  /**
   * Kept only so unbind can remove this view's click listener; the like-row and back views are
   * held the same way.
   */
  private View avatarView;

  private View dianzanView;

  private View closeView;

  @UiThread
  public VideoDetailActivity_ViewBinding(VideoDetailActivity target) {
    // Searches the activity's whole window decor view, so any id in its content layout can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoDetailActivity_ViewBinding(final VideoDetailActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, with the quoted field description in the message, when the id
    // is absent or the view has another type. A layout missing any of these ids therefore fails
    // here rather than later with a null field.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.vp, "field 'viewPager'", ViewPager.class);
    // One lookup serves both the field and the click handler; the cast to ImageView follows as a
    // separate step.
    view = Utils.findRequiredView(source, R.id.iv_avatar, "field 'avaIv' and method 'choseAvatar'");
    target.avaIv = Utils.castView(view, R.id.iv_avatar, "field 'avaIv'", ImageView.class);
    avatarView = view;
    // The debouncing listener drops rapid repeat taps, so one double tap does not run choseAvatar
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.choseAvatar(p0);
      }
    });
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.behaviorRl = Utils.findRequiredViewAsType(source, R.id.rl_behavior, "field 'behaviorRl'", RelativeLayout.class);
    target.jiantouIv = Utils.findRequiredViewAsType(source, R.id.iv_jiantou, "field 'jiantouIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_dianzan, "field 'dianzanLl' and method 'clickDianZan'");
    target.dianzanLl = Utils.castView(view, R.id.ll_dianzan, "field 'dianzanLl'", LinearLayout.class);
    dianzanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDianZan(p0);
      }
    });
    target.numTv = Utils.findRequiredViewAsType(source, R.id.tv_num, "field 'numTv'", TextView.class);
    target.hongxinIv = Utils.findRequiredViewAsType(source, R.id.iv_hongxin, "field 'hongxinIv'", ImageView.class);
    target.rl = Utils.findRequiredViewAsType(source, R.id.rl, "field 'rl'", RelativeLayout.class);
    target.heightLl = Utils.findRequiredViewAsType(source, R.id.ll_height, "field 'heightLl'", LinearLayout.class);
    // The back view is wired only to closePage; no activity field receives it.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'closePage'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closePage(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoDetailActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.avaIv = null;
    target.recyclerView = null;
    target.behaviorRl = null;
    target.jiantouIv = null;
    target.dianzanLl = null;
    target.numTv = null;
    target.hongxinIv = null;
    target.rl = null;
    target.heightLl = null;

    // The anonymous listeners hold the activity, so they are removed before these references are
    // dropped.
    avatarView.setOnClickListener(null);
    avatarView = null;
    dianzanView.setOnClickListener(null);
    dianzanView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
