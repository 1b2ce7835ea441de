/*
 * Connects AudienceActivity's view fields and handlers to the views under a root view, and later
 * undoes that. The constructor looks up each view by layout id and casts it into the activity's
 * field. For views that react to input, it also keeps a private reference and installs a listener
 * that calls the matching activity method. unbind may run only once: it nulls the activity fields,
 * strips the listeners and drops the kept views, and a second call throws.
 */
package sj.im.iron.zego.activity;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.R;
import sj.im.iron.zego.widget.MyRecyclerView;
import sj.im.iron.zego.widget.TVContainer;

public class AudienceActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value means the binding is already spent.
   */
  private AudienceActivity target;

  /**
   * Each kept view pairs with one listener installed in the constructor and is held only so unbind
   * can remove that listener.
   */
  private View view2131689983;

  private View view2131689978;

  private View view2131689982;

  private View view2131689974;

  private View view2131689971;

  private View view2131689973;

  private View view2131689934;

  private View view2131689976;

  @UiThread
  public AudienceActivity_ViewBinding(AudienceActivity target) {
    // With no explicit root, views are searched under the activity window's decor view, so the
    // activity's content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public AudienceActivity_ViewBinding(final AudienceActivity target, View source) {
    this.target = target;

    View view;
    // Here container is only a field and gets no listener, so unlike dianZanContainer it is not
    // kept for unbind.
    target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", TVContainer.class);
    // The lookup requires the view to exist under source. dianZanContainer is both a field and the
    // touch target, so it is found once, cast, and kept.
    view = Utils.findRequiredView(source, R.id.dianZanContainer, "field 'dianZanContainer' and method 'touchEvent'");
    target.dianZanContainer = Utils.castView(view, R.id.dianZanContainer, "field 'dianZanContainer'", TVContainer.class);
    view2131689983 = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        // Whatever touchEvent returns is passed straight back, so returning true consumes the
        // touch on dianZanContainer.
        return target.touchEvent(p0, p1);
      }
    });
    target.danmuRl = Utils.findRequiredViewAsType(source, R.id.rl_danmu, "field 'danmuRl'", RelativeLayout.class);
    target.danmuEt = Utils.findRequiredViewAsType(source, R.id.et_danmu, "field 'danmuEt'", EditText.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", MyRecyclerView.class);
    view = Utils.findRequiredView(source, R.id.rl_line, "field 'lineRl' and method 'linkOrStop'");
    target.lineRl = Utils.castView(view, R.id.rl_line, "field 'lineRl'", RelativeLayout.class);
    view2131689978 = view;
    // DebouncingOnClickListener filters out rapid repeat clicks, so a quick double tap does not
    // call linkOrStop twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.linkOrStop();
      }
    });
    target.loadIv = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loadIv'", ImageView.class);
    // xiamaiLl is both a field and a click target, so it is cast into the activity and also kept
    // for unbind.
    view = Utils.findRequiredView(source, R.id.ll_xiamai, "field 'xiamaiLl' and method 'clickXiaMaiLl'");
    target.xiamaiLl = Utils.castView(view, R.id.ll_xiamai, "field 'xiamaiLl'", LinearLayout.class);
    view2131689982 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickXiaMaiLl();
      }
    });
    target.lrcRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView_lrc, "field 'lrcRecyclerView'", MyRecyclerView.class);
    target.lrcLl = Utils.findRequiredViewAsType(source, R.id.ll_lrc, "field 'lrcLl'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.rl_sing, "field 'singRl' and method 'goToSongActivity'");
    target.singRl = Utils.castView(view, R.id.rl_sing, "field 'singRl'", RelativeLayout.class);
    view2131689974 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSongActivity();
      }
    });
    target.endLl = Utils.findRequiredViewAsType(source, R.id.ll_end, "field 'endLl'", LinearLayout.class);
    target.singIv = Utils.findRequiredViewAsType(source, R.id.iv_sing, "field 'singIv'", ImageView.class);
    // This view binds only a method, so no activity field is set; the reference exists just for
    // unbind.
    view = Utils.findRequiredView(source, R.id.rl_out_room, "method 'out'");
    view2131689971 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.out();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_danmu, "method 'clickDanmuBtn'");
    view2131689973 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickDanmuBtn();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_end, "method 'clickEndLrc'");
    view2131689934 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickEndLrc();
      }
    });
    // This is the last click target: eight views in all are kept, one touch listener and seven
    // click listeners, and unbind clears each of them.
    view = Utils.findRequiredView(source, R.id.rl_record, "method 'clickRecord'");
    view2131689976 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRecord();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AudienceActivity target = this.target;
    // target is nulled right after this check, so a second unbind fails here instead of touching
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing every bound field, including the two containers, stops the activity from holding
    // its views after unbinding.
    target.container = null;
    target.dianZanContainer = null;
    target.danmuRl = null;
    target.danmuEt = null;
    target.recyclerView = null;
    target.lineRl = null;
    target.loadIv = null;
    target.xiamaiLl = null;
    target.lrcRecyclerView = null;
    target.lrcLl = null;
    target.singRl = null;
    target.endLl = null;
    target.singIv = null;

    // The listeners capture target, so they are removed before the references are dropped;
    // otherwise the views would keep the activity reachable.
    view2131689983.setOnTouchListener(null);
    view2131689983 = null;
    view2131689978.setOnClickListener(null);
    view2131689978 = null;
    view2131689982.setOnClickListener(null);
    view2131689982 = null;
    view2131689974.setOnClickListener(null);
    view2131689974 = null;
    view2131689971.setOnClickListener(null);
    view2131689971 = null;
    view2131689973.setOnClickListener(null);
    view2131689973 = null;
    view2131689934.setOnClickListener(null);
    view2131689934 = null;
    view2131689976.setOnClickListener(null);
    view2131689976 = null;
  }
}
