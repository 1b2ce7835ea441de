/*
 * A RecyclerView that refuses touch events when its layout manager cannot scroll, so taps go
 * through to the views beneath it.
 */
package sj.im.iron.zego.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A list laid over the live video (danmaku, lyrics). Its layout managers never scroll, so it
 * leaves touches to the views underneath (the tiles take taps for likes).
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        LayoutManager lm = getLayoutManager();
        // With no layout manager, or one that scrolls in neither direction, returning false leaves
        // the touch unconsumed so it reaches the views behind. A scrollable layout manager gets
        // normal handling.
        if (lm == null || (!lm.canScrollVertically() && !lm.canScrollHorizontally())) {
            return false;
        }
        return super.onTouchEvent(e);
    }
}
