// Stand-in for AspectRatioImageView (com.santalu, JitPack only, not on Maven Central): the share
// card's image view. The app sets no ratio (no ari_* attributes), so it measures as an ImageView.
package com.santalu.aspectratioimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
