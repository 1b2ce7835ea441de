// Stand-in for PhotoView 2.x (com.github.chrisbanes, JitPack only, not on Maven Central): the
// image page of ImageDetailActivity. It shows the picture fitted and centred, as PhotoView does
// before a gesture; pinch and double-tap zoom are not done here.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Only this constructor exists, while PhotoView also has constructors taking an AttributeSet
     * for XML layouts.
     */
    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
