/*
 * Watches each global layout of the activity's content view and compares the visible window frame
 * with the root height to tell whether the soft keyboard is open. In chat mode it resizes the
 * content view to the visible height. In live mode it only posts MoveUp or MoveDown events on
 * EventBus. Each instance is kept alive by the listener it registers. It must be created after
 * setContentView, since it reads the content view's first child.
 */
package sj.im.iron.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.data.event.MoveDown;
import sj.im.iron.data.event.MoveUp;

/**
 * 软键盘适配: in a full-screen window adjustResize does nothing, so the visible frame of the content
 * view is watched instead.
 */
public class SoftKeyInputHidUtils {

    private final View childOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private final boolean live;
    /**
     * Starts at 0, so the first layout pass is always evaluated.
     */
    private int usableHeightPrevious;
    /**
     * Live mode only: true after a MoveUp, so MoveDown is posted once per close and never without
     * a prior open.
     */
    private boolean keyboardShown;

    /**
     * 聊天页: the content view is resized to the part the keyboard leaves visible.
     */
    public static void assistActivity(Activity activity) {
        new SoftKeyInputHidUtils(activity, false);
    }

    /**
     * 直播页: the layout stays put; MoveUp(keyboard height in px) is posted when the keyboard opens
     * and MoveDown when it closes, and the room screens move their danmaku views.
     */
    public static void assistActivityLive(Activity activity) {
        new SoftKeyInputHidUtils(activity, true);
    }

    private SoftKeyInputHidUtils(Activity activity, boolean live) {
        this.live = live;
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The view inflated by setContentView. Without one, this is null and the next line throws.
        childOfContent = content.getChildAt(0);
        // The cast holds because the child's parent is the content FrameLayout.
        frameLayoutParams = (FrameLayout.LayoutParams) childOfContent.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // Skips passes where the visible height has not changed, which also keeps requestLayout
        // below from looping.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeightNow;
        int rootHeight = childOfContent.getRootView().getHeight();
        // The keyboard covers the part of the window below the visible frame; more than a quarter
        // of the window means it is up.
        int keyboardHeight = rootHeight - r.bottom;
        // Example: root 1920 px with visible bottom 1100 gives a keyboard height of 820 > 480, so
        // it is shown. A navigation bar of about 130 px stays under the quarter.
        boolean shown = keyboardHeight > rootHeight / 4;
        if (live) {
            if (shown) {
                keyboardShown = true;
                EventBus.getDefault().post(new MoveUp(keyboardHeight));
            } else if (keyboardShown) {
                keyboardShown = false;
                EventBus.getDefault().post(new MoveDown());
            }
        } else {
            // Restoring MATCH_PARENT on close lets the view fill the window again instead of
            // keeping the smaller height.
            frameLayoutParams.height = shown ? usableHeightNow : FrameLayout.LayoutParams.MATCH_PARENT;
            childOfContent.requestLayout();
        }
    }
}
