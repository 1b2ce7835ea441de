// Stand-in for the Getui push SDK (com.igexin.sdk, not available here): the base of the app's push
// receiver service. PushManager creates the registered subclass itself, attaches the application
// context to it and calls these methods on the main Looper; Android never starts it.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends IntentService {

    public GTIntentService() {
        super("GTIntentService");
    }

    /** Called by PushManager before the first callback. */
    final void attachForPush(Context base) {
        // ContextWrapper.attachBaseContext throws once a base context is set, so an instance that
        // already has one is left alone.
        if (getBaseContext() == null) {
            attachBaseContext(base);
        }
    }

    /** Nothing is sent to the service by intent: PushManager calls the methods below directly. */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
