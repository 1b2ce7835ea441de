/*
 * Application constants. The IM host and port come from the iron.im.host and iron.im.port system
 * properties, with defaults when they are unset.
 */
package sj.im.iron.config;

/**
 * Application配置类
 */

public final class AppConfig {
    public static final  String IP = "192.168.3.107";
    public static final String IM_HOST = System.getProperty("iron.im.host", "api.chat.example");
    /**
     * Integer.getInteger returns 8194 when the property is missing or is not a number.
     */
    public static final int IM_PORT = Integer.getInteger("iron.im.port", 8194);

    public static final String USER_PHOTO = "user_photo.jpg";
    public static final long APP_SPLASH_TIME = 2000;
    public static final String HTTP_CACHE_PATH = "ironHttpCache";
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes.
     */
    public static final long HTTP_CACHE_SIZE = 50 * 1024 * 1024; //50MB
    public static final boolean APP_DEBUG = false;

}
