// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// auxiliary audio data returned by IZegoLivePublisherCallback.onAuxCallback. The stand-in never
// asks for it; callers use it as a type only.
package com.zego.zegoliveroom.entity;

/**
 * This class is empty, while the SDK class carries the audio buffer and its format.
 */
public class AuxData {
}
