// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// the answer to ZegoLiveRoom.requestJoinLive. No media.
package com.zego.zegoliveroom.callback;

public interface IZegoResponseCallback {

    /** @param result 0 when the anchor accepted */
    void onResponse(int result, String fromUserID, String fromUserName);
}
