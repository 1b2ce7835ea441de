/*
 * Connects ChatActivity's view fields and handlers to the views in its layout. The constructor
 * looks up each id under the source view. The quoted text names the field or method to report if a
 * required view is missing. Four views get listeners: three debounced click handlers and a touch
 * handler for voice. unbind reverses all of it and may run only once per binding.
 */
package sj.im.iron.im;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import sj.im.iron.R;
import sj.im.iron.widget.SoundRectView;
import sj.im.iron.widget.TopBar;

public class ChatActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the binding as cleared.
   */
  private ChatActivity target;

  /**
   * Views that received listeners are kept so unbind can detach them.
   */
  private View micLineView;

  private View photoView;

  private View videoView;

  private View voiceView;

  @UiThread
  public ChatActivity_ViewBinding(ChatActivity target) {
    // Uses the window's decor view as the root, so the activity's content must be set before this
    // binding is made.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public ChatActivity_ViewBinding(final ChatActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", XRecyclerView.class);
    target.containRl = Utils.findRequiredViewAsType(source, R.id.rl_container, "field 'containRl'", RelativeLayout.class);
    target.bottomLl = Utils.findRequiredViewAsType(source, R.id.ll_bottom_tool, "field 'bottomLl'", LinearLayout.class);
    target.daziRl = Utils.findRequiredViewAsType(source, R.id.rl_dazi, "field 'daziRl'", RelativeLayout.class);
    target.editText = Utils.findRequiredViewAsType(source, R.id.et, "field 'editText'", EditText.class);
    // A single lookup serves both the field and the click handler, so the view is found once and
    // then cast for the field.
    view = Utils.findRequiredView(source, R.id.rl_mic_line, "field 'micLineRl' and method 'expansion'");
    target.micLineRl = Utils.castView(view, R.id.rl_mic_line, "field 'micLineRl'", RelativeLayout.class);
    micLineView = view;
    // DebouncingOnClickListener drops a second click that arrives before the first has been
    // handled, which guards against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.expansion();
      }
    });
    target.leftIv = Utils.findRequiredViewAsType(source, R.id.iv_line_left, "field 'leftIv'", ImageView.class);
    target.leftTv = Utils.findRequiredViewAsType(source, R.id.tv_line_left, "field 'leftTv'", TextView.class);
    target.rightIv = Utils.findRequiredViewAsType(source, R.id.tv_line_right, "field 'rightIv'", ImageView.class);
    target.soundView = Utils.findRequiredViewAsType(source, R.id.soundRectView, "field 'soundView'", SoundRectView.class);
    view = Utils.findRequiredView(source, R.id.iv_tupian, "method 'sendPhoto'");
    photoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendPhoto(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.luxiang, "method 'takeVideo'");
    videoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.takeVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_yuyin, "method 'sendVoice'");
    voiceView = view;
    // sendVoice's boolean is returned as-is; the rest of a gesture reaches this listener only if
    // it returned true for the down event.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.sendVoice(p0, p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatActivity target = this.target;
    // A second unbind fails here instead of touching views that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to the layout's views.
    target.toolbar = null;
    target.recyclerView = null;
    target.containRl = null;
    target.bottomLl = null;
    target.daziRl = null;
    target.editText = null;
    target.micLineRl = null;
    target.leftIv = null;
    target.leftTv = null;
    target.rightIv = null;
    target.soundView = null;

    // Detaching listeners stops the views from holding handlers that capture the activity.
    micLineView.setOnClickListener(null);
    micLineView = null;
    photoView.setOnClickListener(null);
    photoView = null;
    videoView.setOnClickListener(null);
    videoView = null;
    voiceView.setOnTouchListener(null);
    voiceView = null;
  }
}
