// Stand-in for AndroidAudioConverter (cafe.adriel, JitPack only; it runs native FFmpeg, which
// can't run here): the target formats; the app asks only for AAC.
package cafe.adriel.androidaudioconverter.model;

public enum AudioFormat {
    AAC
}
