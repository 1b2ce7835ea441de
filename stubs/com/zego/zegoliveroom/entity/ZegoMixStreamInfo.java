// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// one input of the mix stream and its region in the mixed picture.
package com.zego.zegoliveroom.entity;

public class ZegoMixStreamInfo {

    public String streamID;

    public int left;

    public int top;

    public int right;

    public int bottom;

    public ZegoMixStreamInfo() {
    }
}
