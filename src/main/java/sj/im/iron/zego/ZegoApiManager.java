/*
 * Holds one ZegoLiveRoom for the whole process, created the first time getInstance is called. The
 * constructor sets the SDK user from the stored login, initialises the SDK and applies a 720x1280
 * video config. Each setter stores its value and also passes it to the SDK, so the getters report
 * what the SDK was last given. The user id is read only once, in the constructor, so the first
 * call must come after a user is stored.
 */
package sj.im.iron.zego;

import android.content.Context;
import android.text.TextUtils;

import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoAvConfig;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;

/**
 * 即构 SDK 管理: one ZegoLiveRoom for the process, initialised on first use with the logged-in user,
 * and the video config and camera state the live screens share.
 */
public class ZegoApiManager {
    /**
     * Put in front of music ("bgm...") stream ids in the mix input list: music streams come from
     * the media server, not from a member of the room.
     */
    public static final String BGM_PRE = "rtmp://api.chat.example/live/";

    /**
     * The app's Zego account (placeholders, like the other keys in Constans).
     */
    private static final long APP_ID = 0L;
    private static final byte[] APP_SIGN = new byte[32];

    /**
     * volatile so that the double-checked locking in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile ZegoApiManager instance = null;

    private final ZegoLiveRoom zegoLiveRoom;
    private ZegoAvConfig zegoAvConfig;
    /**
     * Starts true, meaning the camera is assumed on. It only reflects calls made through
     * setCameraStatus.
     */
    private boolean cameraStatus = true;

    private ZegoApiManager() {
        Context context = BaseApplication.getContext();
        // The SDK wants the user before initSDK; the live screens open only after login.
        String userId = String.valueOf(SPManager.getUserId(context));
        String userName = SPManager.getUserName(context);
        // An empty stored name falls back to the user id, so the SDK always gets a non-empty
        // display name.
        ZegoLiveRoom.setUser(userId, TextUtils.isEmpty(userName) ? userId : userName);
        zegoLiveRoom = new ZegoLiveRoom();
        zegoLiveRoom.initSDK(APP_ID, APP_SIGN, context);
        // Portrait 720x1280 for both capture and encode.
        ZegoAvConfig config = new ZegoAvConfig(ZegoAvConfig.Level.VeryHigh);
        config.setVideoEncodeResolution(720, 1280);
        config.setVideoCaptureResolution(720, 1280);
        // Goes through setZegoConfig so the field and the SDK start with the same config.
        setZegoConfig(config);
    }

    /**
     * Used in field initialisers of the live screens, so it initialises the SDK itself.
     */
    public static ZegoApiManager getInstance() {
        // The first check has no lock, so later calls stay cheap. The second check inside the lock
        // stops two threads from each building an instance.
        if (instance == null) {
            synchronized (ZegoApiManager.class) {
                if (instance == null) {
                    instance = new ZegoApiManager();
                }
            }
        }
        return instance;
    }

    public ZegoLiveRoom getZegoLiveRoom() {
        return zegoLiveRoom;
    }

    public ZegoAvConfig getZegoAvConfig() {
        return zegoAvConfig;
    }

    public void setZegoConfig(ZegoAvConfig config) {
        zegoAvConfig = config;
        zegoLiveRoom.setAVConfig(config);
    }

    public boolean getCameraStatus() {
        return cameraStatus;
    }

    public void setCameraStatus(boolean cameraStatus) {
        this.cameraStatus = cameraStatus;
        zegoLiveRoom.enableCamera(cameraStatus);
    }
}
