/*
 * Process-wide setup and activity registry. onCreate stores the application context, empties the
 * activity list and installs a tracker that adds each created activity and removes each destroyed
 * one, then sets up logging, Realm and push. exit() drains that list to finish the screens before
 * killing the process. Every read and write of the list is synchronized on the list itself.
 */
package sj.im.iron.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.danikula.videocache.HttpProxyCacheServer;
import com.igexin.sdk.PushManager;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import sj.im.iron.data.db.RealmManager;
import sj.im.iron.gtpush.GTCustomService;

/**
 * 应用入口: keeps the application context for the static helpers, initialises the logger, Realm and
 * the Getui push SDK, and tracks the open activities so exit() can close them.
 */
public class BaseApplication extends Application {

    private static Context context;
    private static HttpProxyCacheServer proxy;
    /**
     * Holds a strong reference to every live activity until onActivityDestroyed removes it.
     */
    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: SPManager and the other static helpers read it.
        context = getApplicationContext();
        synchronized (ACTIVITIES) {
            ACTIVITIES.clear();
        }
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // Clearing first leaves exactly one adapter, so log lines are never printed twice.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        // Must run before any RealmManager.getRealm().
        RealmManager.init(this);
        // 个推: the SDK hands its client id to GTCustomService.onReceiveClientId.
        PushManager.getInstance().initialize(this);
        PushManager.getInstance().registerPushIntentService(this, GTCustomService.class);
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 视频缓存代理, one per process, created on first use.
     */
    public static synchronized HttpProxyCacheServer getProxy(Context context) {
        if (proxy == null) {
            // Built on the application context, so the cache server never keeps an activity alive.
            proxy = new HttpProxyCacheServer(context.getApplicationContext());
        }
        return proxy;
    }

    /**
     * 退出应用: finishes every open activity, then ends the process.
     */
    public static void exit() {
        List<Activity> open;
        synchronized (ACTIVITIES) {
            // The list is copied and emptied under the lock, and the activities are finished
            // outside it. Finishing later triggers onActivityDestroyed, which takes the same lock,
            // and the loop works on its own snapshot.
            open = new ArrayList<>(ACTIVITIES);
            ACTIVITIES.clear();
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The process ends right after the finish calls are issued, so the activities' own
        // onDestroy may not get to run.
        Process.killProcess(Process.myPid());
    }

    private static class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (ACTIVITIES) {
                ACTIVITIES.add(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (ACTIVITIES) {
                ACTIVITIES.remove(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
