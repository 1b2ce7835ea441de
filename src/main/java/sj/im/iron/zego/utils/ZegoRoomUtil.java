/*
 * Builds publish stream ids from the stored user id, the group id and the current time. The same
 * user publishing to the same group twice gets different ids unless both calls fall in the same
 * millisecond.
 */
package sj.im.iron.zego.utils;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;

/**
 * Stream ids for the live rooms.
 */
public class ZegoRoomUtil {

    /**
     * "userId_groupId_millis". The part before the first "_" is the publisher's user id, which the
     * live screens read back with split("_")[0]; the id never contains "bgm", the marker of music
     * streams.
     */
    public static String getPublishStreamID(long groupId) {
        long userId = SPManager.getUserId(BaseApplication.getContext());
        return userId + "_" + groupId + "_" + System.currentTimeMillis();
    }
}
