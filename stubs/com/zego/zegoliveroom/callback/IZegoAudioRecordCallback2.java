// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here):
// recorded PCM frames. The stand-in records no audio: it hands out frames of silence.
package com.zego.zegoliveroom.callback;

public interface IZegoAudioRecordCallback2 {

    void onAudioRecordCallback(byte[] data, int sampleRate, int channelCount, int bitDepth, int type);
}
