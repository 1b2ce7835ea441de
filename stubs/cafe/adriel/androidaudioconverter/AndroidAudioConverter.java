// Stand-in for AndroidAudioConverter (cafe.adriel, JitPack only): the library converts audio by
// running a native FFmpeg executable, which can't run here. This stand-in converts nothing: it
// hands the input file itself back as the converted result, through onSuccess on the main thread
// (after convert() returns, as the library's FFmpeg callback arrives). A missing or unreadable
// input fails at once through onFailure, as in the library.
package cafe.adriel.androidaudioconverter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

public class AndroidAudioConverter {

    private File audioFile;
    private IConvertCallback callback;

    private AndroidAudioConverter() {
    }

    public static AndroidAudioConverter with(Context context) {
        return new AndroidAudioConverter();
    }

    public AndroidAudioConverter setFile(File originalFile) {
        this.audioFile = originalFile;
        return this;
    }

    /**
     * The format is ignored here; the library converts to it and hands back a new file with that
     * format's extension.
     */
    public AndroidAudioConverter setFormat(AudioFormat format) {
        return this;
    }

    public AndroidAudioConverter setCallback(IConvertCallback callback) {
        this.callback = callback;
        return this;
    }

    public void convert() {
        if (callback == null) {
            return;
        }
        if (audioFile == null || !audioFile.exists()) {
            callback.onFailure(new IOException("File not exists"));
            return;
        }
        if (!audioFile.canRead()) {
            callback.onFailure(new IOException("Can't read the file. Missing permission?"));
            return;
        }
        final File result = audioFile;
        final IConvertCallback resultCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                resultCallback.onSuccess(result);
            }
        });
    }
}
