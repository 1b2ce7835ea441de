/*
 * Converts between JSON text and the app's bean types using Gson, building a fresh Gson for each
 * call. Keys in the JSON must match the bean field names or their @SerializedName, as MediaJson
 * does for media-url.
 */
package sj.im.iron.utils;

import com.google.gson.Gson;

import java.util.Map;

import sj.im.iron.data.bean.AiteMsg;
import sj.im.iron.data.bean.SnBean;

public class GsonUtils {

    public static String mapToGson(Map map){
        Gson gson = new Gson();
        return gson.toJson(map);
    }

    public static SnBean jsonToSnBean(String json){
        Gson gson = new Gson();
        return gson.fromJson(json, SnBean.class);
    }

    public static MediaJson jsonToMedia(String json){
        Gson gson = new Gson();
        return gson.fromJson(json, MediaJson.class);
    }

    public static AiteMsg jsonToAiteMsg(String json){
        Gson gson = new Gson();
        return gson.fromJson(json, AiteMsg.class);
    }
}
