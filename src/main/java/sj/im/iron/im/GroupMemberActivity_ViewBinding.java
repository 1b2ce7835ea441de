/*
 * Assigns GroupMemberActivity's list and top bar fields from a view tree, and clears them again in
 * unbind, which may be called only once.
 */
package sj.im.iron.im;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.widget.TopBar;
import sj.im.iron.R;

/**
 * Binds GroupMemberActivity's views, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class GroupMemberActivity_ViewBinding implements Unbinder {
    private GroupMemberActivity target;

    @UiThread
    public GroupMemberActivity_ViewBinding(GroupMemberActivity target) {
        // Without an explicit root, the views are looked up in the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public GroupMemberActivity_ViewBinding(GroupMemberActivity target, View source) {
        this.target = target;

        // Throws IllegalStateException naming the field when the id is missing or the view has
        // another type; the quoted text only feeds that message.
        target.groupMemberLv = Utils.findRequiredViewAsType(source, R.id.lv_group_member, "field 'groupMemberLv'", ListView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        GroupMemberActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.groupMemberLv = null;
        target.toolbar = null;
    }
}
