/*
 * Connects ShareCardActivity's annotated fields and click handlers to views in its layout. The
 * constructor looks up each required view by id, casts it and stores it on the activity. It also
 * attaches debouncing click listeners to the five clickable views and keeps those views in its own
 * fields. unbind reverses this by nulling the activity's fields and removing the listeners, and it
 * may be called only once.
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

import com.santalu.aspectratioimageview.AspectRatioImageView;

import sj.im.iron.R;

public class ShareCardActivity_ViewBinding implements Unbinder {
    private ShareCardActivity target;

    /**
     * These five fields keep the clickable views so unbind can remove their listeners. Each one is
     * set in the constructor.
     */
    private View view2131689641;
    private View view2131689789;
    private View view2131689735;
    private View view2131689733;
    private View view2131689734;

    @UiThread
    public ShareCardActivity_ViewBinding(ShareCardActivity target) {
        // Uses the window's decor view as the root, so the search covers the whole activity view
        // tree.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ShareCardActivity_ViewBinding(final ShareCardActivity target, View source) {
        this.target = target;

        View view;
        // The required-view lookups throw if the id is missing or the view has the wrong type; the
        // description string is used in that error message.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        view = Utils.findRequiredView(source, R.id.iv_back, "field 'backIv' and method 'clickBack'");
        target.backIv = Utils.castView(view, R.id.iv_back, "field 'backIv'", ImageView.class);
        view2131689641 = view;
        // The debouncing listener ignores repeated clicks that come in quick succession, so a
        // double tap does not run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_edit, "field 'editTv' and method 'clickEdit'");
        target.editTv = Utils.castView(view, R.id.tv_edit, "field 'editTv'", TextView.class);
        view2131689789 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickEdit();
            }
        });
        target.shanchuxianTv = Utils.findRequiredViewAsType(source, R.id.tv_shanchuxian, "field 'shanchuxianTv'", TextView.class);
        target.nameEt = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'nameEt'", EditText.class);
        target.groupNameTv = Utils.findRequiredViewAsType(source, R.id.tv_group_name, "field 'groupNameTv'", TextView.class);
        target.cardRl = Utils.findRequiredViewAsType(source, R.id.rl_card, "field 'cardRl'", LinearLayout.class);
        target.erweimaIv = Utils.findRequiredViewAsType(source, R.id.iv_erweima, "field 'erweimaIv'", ImageView.class);
        target.mIvInviteCardImg = Utils.findRequiredViewAsType(source, R.id.iv_invite_card, "field 'mIvInviteCardImg'", AspectRatioImageView.class);
        target.toolRl = Utils.findRequiredViewAsType(source, R.id.ll_tool, "field 'toolRl'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.tv_xiazai, "field 'xiazaiTv' and method 'saveToGallery'");
        target.xiazaiTv = Utils.castView(view, R.id.tv_xiazai, "field 'xiazaiTv'", TextView.class);
        view2131689735 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.saveToGallery();
            }
        });
        target.mTvJoinGroupHint = Utils.findRequiredViewAsType(source, R.id.tv_join_group_hint, "field 'mTvJoinGroupHint'", TextView.class);
        // The WeChat and friend buttons have no field on the activity; only their click listeners
        // are bound.
        view = Utils.findRequiredView(source, R.id.tv_weixin, "method 'shareToWeChat'");
        view2131689733 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.shareToWeChat();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_friend, "method 'shareToFriend'");
        view2131689734 = view;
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
        ShareCardActivity target = this.target;
        // The target is cleared first, so a second unbind call is caught here and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.backIv = null;
        target.editTv = null;
        target.shanchuxianTv = null;
        target.nameEt = null;
        target.groupNameTv = null;
        target.cardRl = null;
        target.erweimaIv = null;
        target.mIvInviteCardImg = null;
        target.toolRl = null;
        target.xiazaiTv = null;
        target.mTvJoinGroupHint = null;

        // Removing the listeners drops the anonymous listeners, which hold a reference to the
        // activity.
        view2131689641.setOnClickListener(null);
        view2131689641 = null;
        view2131689789.setOnClickListener(null);
        view2131689789 = null;
        view2131689735.setOnClickListener(null);
        view2131689735 = null;
        view2131689733.setOnClickListener(null);
        view2131689733 = null;
        view2131689734.setOnClickListener(null);
        view2131689734 = null;
    }
}
