/*
 * Builds explicit Intents to open screens, optionally with extras and a fade transition. newIntent
 * adds a new-task flag whenever the caller is not an Activity.
 */
package sj.im.iron.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面跳转工具类. The Bundle goes into the Intent as extras; receivers read getIntent().getExtras().
 */
public class PageJump {

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(newIntent(context, cls));
    }

    public static void startActivityWithData(Context context, Class<?> cls, Bundle data) {
        Intent intent = newIntent(context, cls);
        if (data != null) {
            // putExtras copies the bundle's entries into the Intent; a null bundle is skipped, so
            // the receiver gets no extras.
            intent.putExtras(data);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the live rooms: the new screen fades in over the chat.
     */
    public static void startActivityWithAnim(Activity activity, Class<?> cls, Bundle data) {
        startActivityWithData(activity, cls, data);
        // Must follow startActivity directly, as it sets the animation for the transition just
        // started.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private static Intent newIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        // View holders pass a plain Context; outside an Activity a new task is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
