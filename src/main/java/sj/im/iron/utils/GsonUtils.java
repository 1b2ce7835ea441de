package sj.im.iron.utils;

import com.google.gson.Gson;

import java.util.Map;

import sj.im.iron.data.bean.AiteMsg;
import sj.im.iron.data.bean.SnBean;

public class GsonUtils {

    /**
     * A new Gson per call. The map's entries become JSON object members.
     */
    public static String mapToGson(Map map){
        Gson gson = new Gson();
        String s = gson.toJson(map);
        return s;
    }

    /**
     * Gson returns null for null or empty input, so callers of these parsers receive null rather
     * than an exception in that case.
     */
    public static SnBean jsonToSnBean(String json){
        Gson gson = new Gson();
        SnBean sn = gson.fromJson(json, SnBean.class);
        return sn;
    }

    public static MediaJson jsonToMedia(String json){
        Gson gson = new Gson();
        MediaJson mediaJson = gson.fromJson(json, MediaJson.class);
        return mediaJson;
    }

    public static AiteMsg jsonToAiteMsg(String json){
        Gson gson = new Gson();
        AiteMsg aiteMsg = gson.fromJson(json, AiteMsg.class);
        return aiteMsg;
    }
}
