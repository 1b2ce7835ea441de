/*
 * Uploads a file, string or byte array to Qiniu cloud storage, using the key and upload token from
 * a server response, through one UploadManager that is created on first use and shared by every
 * caller. Each overload first makes sure the manager exists, creating it under a class lock. It
 * then hands the payload, key, token and completion handler to put. The upload result arrives only
 * through the handler.
 */
package sj.im.iron.qiniu;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

import sj.im.iron.pb.RESTService;

public class QiNiuManager {

    /**
     * Null until the first upload from any overload, then reused for the rest of the process.
     */
    static UploadManager manager;

    /**
     * Upload host ("host[:port]") from the system property iron.qiniu.uploadHost; unset, the SDK
     * picks its own zone as before.
     */
    private static UploadManager newUploadManager() {
        String host = System.getProperty("iron.qiniu.uploadHost");
        // An empty property value is treated the same as an unset one.
        if (host == null || host.isEmpty()) {
            return new UploadManager();
        }
        return new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{host})).build());
    }

    public static void saveData(File data, RESTService.GetUploadTokenResp uploadTokenResp, UpCompletionHandler handler) {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each building a manager.
        if (manager == null) {
            synchronized (QiNiuManager.class) {
                if (manager == null)
                    manager = newUploadManager();
            }
        }
        // The final null is the options argument, so the SDK's default upload options apply.
        manager.put(data, uploadTokenResp.getKey(), uploadTokenResp.getToken(), handler, null);
    }

    public static void saveData(String data, RESTService.GetUploadTokenResp uploadTokenResp, UpCompletionHandler handler) {
        if (manager == null) {
            synchronized (QiNiuManager.class) {
                if (manager == null)
                    manager = newUploadManager();
            }
        }
        manager.put(data, uploadTokenResp.getKey(), uploadTokenResp.getToken(), handler, null);
    }

    public static void saveData(byte[] data, RESTService.GetUploadTokenResp uploadTokenResp, UpCompletionHandler handler) {
        if (manager == null) {
            synchronized (QiNiuManager.class) {
                if (manager == null)
                    manager = newUploadManager();
            }
        }
        manager.put(data, uploadTokenResp.getKey(), uploadTokenResp.getToken(), handler, null);
    }
}
