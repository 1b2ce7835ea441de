/*
 * Holds the media URL that GsonUtils.jsonToMedia reads from the JSON key media-url.
 */
package sj.im.iron.utils;

import com.google.gson.annotations.SerializedName;

public class MediaJson {

    @SerializedName("media-url")
    public String mediaUrl;
}
