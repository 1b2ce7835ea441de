/*
 * Fetches a lyric file by name and announces it with a SingEvent on EventBus. The path is
 * lrc/<name>.lrc under the app's external cache directory. A file that already exists is announced
 * at once; otherwise the body from downloadQiNiuFile is streamed to that path and announced after
 * the write. The caller gets no return value and learns the outcome only through the event.
 */
package sj.im.iron.utils;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.SingEvent;

public class DownLoadManager {

    public static void downLoadFile(final String name, final String artist, final String url, final long id, final boolean isPush) {
        // The file name comes from name alone, so two calls with the same name but different urls
        // reuse the same cached file.
        String savePath = BaseApplication.getContext().getExternalCacheDir().getAbsolutePath() + File.separator + "lrc" + File.separator + name + ".lrc";
        final File file = new File(savePath);
        if (file.exists()) {
            EventBus.getDefault().post(new SingEvent(file.getAbsolutePath(), name, artist, url, id, isPush));
        } else {
            // Creates the lrc directory on first use, because FileOutputStream cannot create
            // missing parent folders.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            ApiModule.getApiManager().downloadQiNiuFile(url).subscribeWith(new DisposableObserver<ResponseBody>() {
                @Override
                public void onNext(@NonNull ResponseBody responseBody) {
                    InputStream inputStream = responseBody.byteStream();
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // Copies in 4 KB chunks until read returns -1, so the whole body never
                        // sits in memory at once.
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                        // The SingEvent is posted only after the whole body has been written. On
                        // an IOException no event is posted, and the partly written file is
                        // deleted, so a later call fetches it again.
                        EventBus.getDefault().post(new SingEvent(file.getAbsolutePath(), name, artist, url, id, isPush));
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                    } finally {
                        // Both streams are closed whether or not the copy succeeded; a failure
                        // while closing is only printed.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A failed request ends here, with no event posted and no file written.
                @Override
                public void onError(@NonNull Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            });
        }
    }
}
