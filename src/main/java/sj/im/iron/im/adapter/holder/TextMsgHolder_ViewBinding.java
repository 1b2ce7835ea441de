/*
 * Assigns TextMsgHolder's single ButterKnife-annotated view, failedIv, and clears it on unbind.
 * The lookup throws if the id is absent or not an ImageView.
 */
package sj.im.iron.im.adapter.holder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

public class TextMsgHolder_ViewBinding implements Unbinder {
  private TextMsgHolder target;

  @UiThread
  public TextMsgHolder_ViewBinding(TextMsgHolder target, View source) {
    this.target = target;

    target.failedIv = Utils.findRequiredViewAsType(source, R.id.iv_send_failed, "field 'failedIv'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TextMsgHolder target = this.target;
    // A repeat unbind throws because target was nulled the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.failedIv = null;
  }
}
