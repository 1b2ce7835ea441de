/*
 * Shows short or long toasts from any thread by running on the main looper, directly when already
 * there and through a shared Handler otherwise.
 */
package sj.im.iron.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import sj.im.iron.base.BaseApplication;

/**
 * Toast 工具类. Callers pass no Context, so the application context is used; the toast is posted to
 * the main looper because some callers run on background threads.
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, whichever thread touches it first.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static void showShortToast(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.getContext(), msg, duration).show();
            }
        };
        // On the main thread the toast is shown synchronously. Elsewhere it is queued, so it
        // appears after the caller returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            HANDLER.post(r);
        }
    }
}
