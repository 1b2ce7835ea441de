// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// a stream's quality report. The stand-in sends no quality reports; callers use it as a type only.
package com.zego.zegoliveroom.entity;

/**
 * Empty here, while the SDK's class carries bitrate and frame-rate fields.
 */
public class ZegoStreamQuality {
}
