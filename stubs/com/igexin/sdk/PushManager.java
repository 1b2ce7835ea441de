// Stand-in for the Getui push SDK (com.igexin.sdk, not available here): hands the app's push
// service a client id and passes on the transmit messages a test or a stand-in server gives it;
// nothing goes over the network.
//
// Use, from the Application's onCreate:
//     PushManager.getInstance().initialize(context);
//     PushManager.getInstance().registerPushIntentService(context, GTCustomService.class);
// Once both are called (either order), the stand-in creates the registered GTIntentService
// subclass, attaches the application context to it and calls, on the main Looper,
// onReceiveServicePid, onReceiveClientId(clientid) and onReceiveOnlineState(true).
// The client id is 32 random hex digits, the same for the whole process.
// To push a message: PushManager.getInstance().deliverTransmit(payload) calls
// onReceiveMessageData on the main Looper with a GTTransmitMessage holding the payload.
package com.igexin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.igexin.sdk.message.GTTransmitMessage;

import java.util.UUID;

public class PushManager {

    private static final String TAG = "PushManager(stand-in)";

    private static PushManager sInstance;

    /**
     * Getui's real client id is assigned by its server and kept across launches; this one is made
     * afresh in every process.
     */
    private final String clientId = UUID.randomUUID().toString().replace("-", "");

    private Context context;
    private Class<? extends GTIntentService> serviceClass;
    private GTIntentService service;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /**
     * Starts the push client. A different application context than before means a new start of
     * the app, so an earlier registration is forgotten.
     */
    public void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (this) {
            if (this.context != appContext) {
                serviceClass = null;
                service = null;
            }
            this.context = appContext;
        }
        connect();
    }

    /** The service that receives the client id and the messages. */
    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> userIntentService) {
        synchronized (this) {
            serviceClass = userIntentService;
            service = null;
        }
        connect();
    }

    /** The client id, or null before initialize and registerPushIntentService. */
    public synchronized String getClientid(Context context) {
        return service == null ? null : clientId;
    }

    /**
     * Stand-in only: pushes a transmit message to the registered service (onReceiveMessageData,
     * on the main Looper).
     *
     * @return false when no service is registered yet
     */
    public boolean deliverTransmit(byte[] payload) {
        final GTIntentService target;
        synchronized (this) {
            target = service;
        }
        if (target == null) {
            return false;
        }
        final GTTransmitMessage message = new GTTransmitMessage(payload == null ? new byte[0] : payload.clone());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onReceiveMessageData(target, message);
            }
        });
        return true;
    }

    private void connect() {
        final GTIntentService target;
        synchronized (this) {
            if (context == null || serviceClass == null || service != null) {
                return;
            }
            try {
                target = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "cannot create " + serviceClass.getName(), e);
                return;
            }
            target.attachForPush(context);
            service = target;
        }
        final int pid = Process.myPid();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onReceiveServicePid(target, pid);
                target.onReceiveClientId(target, clientId);
                target.onReceiveOnlineState(target, true);
            }
        });
    }
}
