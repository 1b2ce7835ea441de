package sj.im.iron.zego.widget;

import android.content.Context;

/**
 * A live tile placed by VLContainer; the same view as LiveView.
 */
public class ViewLive extends LiveView {

    public ViewLive(Context context, String userId, long groupId, boolean isNeedPlay) {
        super(context, userId, groupId, isNeedPlay);
    }
}
