/*
 * Static constants for request codes, stream keys and message paging, plus the AES key that
 * SPManager stores.
 */
package sj.im.iron.config;

import sj.im.iron.utils.AESUtils;

/**
 * 静态常量放置类
 */

public class Constans {
    //Bugly ID
    public static final String BUGLY_ID = "YOUR_BUGLY_APP_ID";

    //微信支付
    public static final String weixin_appid = "YOUR_WEIXIN_APP_ID";
    //调取相机的请求码
    public static final int CODE_CAMERA_REQUEST = 0xa1;
    //获取结果的请求码
    public static final int CODE_RESULT_REQUEST = 0xa2;

    public static final String FIRST_ANCHOR = "first"; //是否第一次申请成为主播
    public static final String KEY_RTMP = "rtmp"; //视频流
    public static final String KEY_HLS = "Hls"; //视频流
    public static final String KEY_MIX_STREAM_ID = "mixStreamID"; //视频流

    //im
    public static final int IM_MSG_GET_COUNT = 20; //每次拿取消息的数量

    public static final int SELECT_PIC_NoKITKAT = 0;
    public static final int SELECT_PIC_KITKAT = 3;

    public static final String PARTY_PROTO = "http://party.example/ios_privacy.html";//用户协议
    /**
     * Computed once, when the class is initialized. SPManager.saveAES stores it Base64-encoded,
     * and getAes decodes it back.
     */
    public static final byte[] KEY = AESUtils.initSecretKey(); //Aes密匙
}
