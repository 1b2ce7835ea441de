// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// the result of ZegoLiveRoom.loginRoom. No media.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.ZegoStreamInfo;

public interface IZegoLoginCompletionCallback {

    /**
     * @param errorCode  0 on success
     * @param streamList the streams published in the room at login time (empty, never null, on success)
     */
    void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList);
}
