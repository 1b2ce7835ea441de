/*
 * Extracts a still frame near the start of a video file or URL and returns it as a Bitmap.
 */
package sj.im.iron.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.util.HashMap;

public class MediaMetadataRetrieverUtils {

    public static Bitmap getVideoFirstImg(String videoPath) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        // From ICE_CREAM_SANDWICH on, the overload that takes a header map is used, here with an
        // empty map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            metadataRetriever.setDataSource(videoPath, new HashMap<String, String>());
        } else {
            metadataRetriever.setDataSource(videoPath);
        }
        // The time is in microseconds, so 1000 asks for 1 ms; CLOSEST_SYNC picks the nearest key
        // frame, and the result is null if no frame can be decoded.
        Bitmap bitmap = metadataRetriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        try {
            metadataRetriever.release();
        } catch (java.io.IOException ignored) {
            // release() declares IOException from API 29 on; nothing is left to free then
        }
        return bitmap;
    }
}
