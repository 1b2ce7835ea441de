/*
 * Wires IntroduceCardActivity's views and click handlers from a view tree. Required views are
 * looked up by id and cast into the activity's fields, and four of them get debounced listeners
 * that call the activity's methods. The four clickable views are also kept here so unbind can
 * detach their listeners. unbind then clears every field and refuses a second call.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sj.im.iron.R;

/**
 * Binds IntroduceCardActivity's views and click handlers, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class IntroduceCardActivity_ViewBinding implements Unbinder {
    private IntroduceCardActivity target;

    /**
     * References to the views that have listeners, kept only so unbind can remove those listeners.
     */
    private View ivBackView;
    private View tvXiazaiView;
    private View tvShareView;
    private View tvShareFriendView;

    @UiThread
    public IntroduceCardActivity_ViewBinding(IntroduceCardActivity target) {
        // Without an explicit root, the lookups search the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public IntroduceCardActivity_ViewBinding(final IntroduceCardActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent; the description string only feeds that
        // error message.
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'backIv' and method 'clickBack'");
        // castView fails with the same kind of message when the view is not an ImageView.
        target.backIv = Utils.castView(view, R.id.iv_back, "field 'backIv'", ImageView.class);
        ivBackView = view;
        // DebouncingOnClickListener ignores a click that arrives before the main thread has
        // re-enabled clicks after the previous one. That flag is shared by all such listeners, so
        // a quick double tap, even across two buttons, runs only one method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        view = Utils.findRequiredView(source, R.id.tv_xiazai, "field 'xiazaiTv' and method 'saveToGallery'");
        target.xiazaiTv = Utils.castView(view, R.id.tv_xiazai, "field 'xiazaiTv'", TextView.class);
        tvXiazaiView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveToGallery();
            }
        });
        target.toolRl = Utils.findRequiredViewAsType(source, R.id.ll_tool, "field 'toolRl'", LinearLayout.class);
        target.cardRl = Utils.findRequiredViewAsType(source, R.id.rl_card, "field 'cardRl'", LinearLayout.class);
        target.mIvInviteCardImg = Utils.findRequiredViewAsType(source, R.id.iv_invite_card, "field 'mIvInviteCardImg'", ImageView.class);
        target.groupNameTv = Utils.findRequiredViewAsType(source, R.id.tv_group_name, "field 'groupNameTv'", TextView.class);
        target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'nameEt'", EditText.class);
        target.mTvJoinGroupHint = Utils.findRequiredViewAsType(source, R.id.tv_join_group_hint, "field 'mTvJoinGroupHint'", TextView.class);
        target.erweimaIv = Utils.findRequiredViewAsType(source, R.id.iv_erweima, "field 'erweimaIv'", ImageView.class);
        // This view gets a click handler but no activity field.
        view = Utils.findRequiredView(source, R.id.tv_share, "method 'shareToWeChat'");
        tvShareView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareToWeChat();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_share_friend, "method 'shareToFriend'");
        tvShareFriendView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareToFriend();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        IntroduceCardActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a second unbind throw instead of nulling the fields twice.
        this.target = null;

        target.backIv = null;
        target.toolbar = null;
        target.xiazaiTv = null;
        target.toolRl = null;
        target.cardRl = null;
        target.mIvInviteCardImg = null;
        target.groupNameTv = null;
        target.nameEt = null;
        target.mTvJoinGroupHint = null;
        target.erweimaIv = null;

        // Detaching the listeners drops the anonymous classes that hold the activity, so these
        // views no longer keep it reachable.
        ivBackView.setOnClickListener(null);
        ivBackView = null;
        tvXiazaiView.setOnClickListener(null);
        tvXiazaiView = null;
        tvShareView.setOnClickListener(null);
        tvShareView = null;
        tvShareFriendView.setOnClickListener(null);
        tvShareFriendView = null;
    }
}
