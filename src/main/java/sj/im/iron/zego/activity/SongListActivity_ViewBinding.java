/*
 * Assigns SongListActivity's toolbar, list and search field from the view tree and clears them in
 * unbind. Every lookup is required, so a layout missing one of the ids throws during construction.
 * No listeners are set, so unbind only sets the fields to null.
 */
package sj.im.iron.zego.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.widget.TopBar;
import sj.im.iron.R;

/**
 * Binds SongListActivity's views, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class SongListActivity_ViewBinding implements Unbinder {
    private SongListActivity target;

    @UiThread
    public SongListActivity_ViewBinding(SongListActivity target) {
        // Searches from the window's decor view, so the activity's content must be set first.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SongListActivity_ViewBinding(SongListActivity target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", TopBar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.searchEt = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'searchEt'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SongListActivity target = this.target;
        // this.target is cleared before the fields, so any later unbind call hits this exception.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.toolbar = null;
        target.recyclerView = null;
        target.searchEt = null;
    }
}
