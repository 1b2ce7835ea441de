// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// room events of ZegoLiveRoom. No media.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoStreamInfo;

public interface IZegoRoomCallback {

    void onKickOut(int reason, String roomID);

    void onDisconnect(int errorCode, String roomID);

    /**
     * Streams of other members of the room.
     *
     * @param type 2001 added, 2002 deleted
     */
    void onStreamUpdated(int type, ZegoStreamInfo[] listStream, String roomID);

    void onStreamExtraInfoUpdated(ZegoStreamInfo[] listStream, String roomID);

    void onRecvCustomCommand(String userID, String userName, String content, String roomID);
}
