// Stand-in for AndroidAudioConverter (cafe.adriel, JitPack only; it runs native FFmpeg, which
// can't run here): the result callback of a conversion.
package cafe.adriel.androidaudioconverter.callback;

import java.io.File;

public interface IConvertCallback {

    void onSuccess(File convertedFile);

    void onFailure(Exception error);
}
