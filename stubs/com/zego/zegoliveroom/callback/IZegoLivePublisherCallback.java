// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// publisher events of ZegoLiveRoom. No media.
package com.zego.zegoliveroom.callback;

import com.zego.zegoliveroom.entity.AuxData;
import com.zego.zegoliveroom.entity.ZegoStreamQuality;

import java.util.HashMap;

public interface IZegoLivePublisherCallback {

    /**
     * @param stateCode  0 when publishing started
     * @param streamInfo "rtmpList", "hlsList" and "flvList" as String[]
     */
    void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> streamInfo);

    /** Another member of the room asked to join the live; answer with ZegoLiveRoom.respondJoinLiveReq(seq, result). */
    void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID);

    void onPublishQualityUpdate(String streamID, ZegoStreamQuality quality);

    AuxData onAuxCallback(int dataLen);

    void onCaptureVideoSizeChangedTo(int width, int height);

    /**
     * @param errorCode  0 on success
     * @param streamInfo "rtmpList", "hlsList" and "flvList" of the mix stream, as String[]
     */
    void onMixStreamConfigUpdate(int errorCode, String mixStreamID, HashMap<String, Object> streamInfo);
}
