/*
 * Binds the views of ImageDetailActivity by id from a root view into the activity's fields, and
 * routes clicks on three of those views to activity methods. The one-argument constructor uses the
 * window's decor view as that root. unbind reverses the work by clearing the fields, detaching the
 * listeners and dropping the target. It may run only once per binding.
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

public class ImageDetailActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind runs. Null here marks the bindings as already cleared, which is what the
   * guard in unbind checks.
   */
  private ImageDetailActivity target;

  /**
   * These views are kept only so unbind can detach their click listeners. closeView has no
   * matching activity field because iv_back is bound to a method alone.
   */
  private View avaIvView;
  private View dianzanLlView;
  private View closeView;

  @UiThread
  public ImageDetailActivity_ViewBinding(ImageDetailActivity target) {
    // The decor view is the root of the whole window, so every id below is searched across the
    // activity's full layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ImageDetailActivity_ViewBinding(final ImageDetailActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is absent or the view is not a ViewPager. The quoted description is used in
    // that error message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.vp, "field 'viewPager'", ViewPager.class);
    // One view backs both a field and a click handler, so it is looked up once, cast for the
    // field, and reused for the listener.
    view = Utils.findRequiredView(source, R.id.iv_avatar, "field 'avaIv' and method 'choseAvatar'");
    target.avaIv = Utils.castView(view, R.id.iv_avatar, "field 'avaIv'", ImageView.class);
    avaIvView = view;
    // Butter Knife's debouncing listener drops clicks that arrive just after an earlier one, so a
    // quick double tap calls choseAvatar once.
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
    dianzanLlView = view;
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
    // The lookup message names only a method, so there is no cast and nothing is assigned on the
    // target.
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
    ImageDetailActivity target = this.target;
    // A second unbind fails loudly instead of touching fields that were already cleared.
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

    // Removing the listeners breaks the path from each view back to the activity through the
    // anonymous listener classes.
    avaIvView.setOnClickListener(null);
    avaIvView = null;
    dianzanLlView.setOnClickListener(null);
    dianzanLlView = null;
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
