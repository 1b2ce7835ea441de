/*
 * A plain RelativeLayout subclass with the three standard view constructors, so it can be built in
 * code or inflated from XML with or without a style attribute. It adds no behaviour of its own.
 */
package sj.im.iron.zego.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Holds the live tiles (LiveView). The live screens add and remove the tiles and place each one
 * with RelativeLayout.LayoutParams margins, so this is a plain RelativeLayout.
 */
public class TVContainer extends RelativeLayout {

    public TVContainer(Context context) {
        super(context);
    }

    public TVContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TVContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
