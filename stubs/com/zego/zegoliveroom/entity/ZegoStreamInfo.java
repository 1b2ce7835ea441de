// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// one stream published in a room.
package com.zego.zegoliveroom.entity;

/**
 * The SDK's class also carries the publisher's userName.
 */
public class ZegoStreamInfo {

    public String streamID;

    /** The user ID the publisher gave to ZegoLiveRoom.setUser. */
    public String userID;

    /** Set by the publisher with ZegoLiveRoom.updateStreamExtraInfo; "" until then. */
    public String extraInfo = "";

    public ZegoStreamInfo() {
    }
}
