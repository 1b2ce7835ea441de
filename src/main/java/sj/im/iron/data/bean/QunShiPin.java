package sj.im.iron.data.bean;

import android.support.annotation.NonNull;

public class QunShiPin implements Comparable<QunShiPin> {
    public long groupId;
    public String img;
    public String title;
    public int count;
    public long lastTime;

    /**
     * Newest first: with lastTime 100 here and 200 in o, the result is positive, so this item
     * sorts after o.
     */
    @Override
    public int compareTo(@NonNull QunShiPin o) {
        return Long.compare(o.lastTime, lastTime);
    }
}
