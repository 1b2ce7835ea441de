/*
 * Sets the fragment's videoView, progressBar and centerProgressbar fields from the given root
 * view, failing at once with a message naming the field when an id is missing or of the wrong
 * type; unbind clears them so the fragment stops holding views after its view is gone.
 */
package sj.im.iron.im.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import sj.im.iron.R;

/**
 * Binds VideoDetailFragment's views, written by hand in the form ButterKnife 8.8.1
 * generates (its annotation processor is not run in this build).
 */
public class VideoDetailFragment_ViewBinding implements Unbinder {
    private VideoDetailFragment target;

    @UiThread
    public VideoDetailFragment_ViewBinding(VideoDetailFragment target, View source) {
        this.target = target;

        target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", VideoView.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
        target.centerProgressbar = Utils.findRequiredViewAsType(source, R.id.progressBar_center, "field 'centerProgressbar'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        VideoDetailFragment target = this.target;
        // A second unbind throws, since the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.videoView = null;
        target.progressBar = null;
        target.centerProgressbar = null;
    }
}
