package sj.im.iron.qiniu;

import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;

import sj.im.iron.pb.RESTService;

public class QiNiuManager {

    static UploadManager manager;

    public static void saveData(File data, RESTService.GetUploadTokenResp uploadTokenResp, UpCompletionHandler handler) {
        if (manager == null) {
            synchronized (QiNiuManager.class) {
                if (manager == null)
                    manager = new UploadManager();
            }
        }
        manager.put(data, uploadTokenResp.getKey(), uploadTokenResp.getToken(), handler, null);
    }

    public static void saveData(String data, RESTService.GetUploadTokenResp uploadTokenResp, UpCompletionHandler handler) {
        if (manager == null) {
            synchronized (QiNiuManager.class) {
                if (manager == null)
                    manager = new UploadManager();
            }
        }
        manager.put(data, uploadTokenResp.getKey(), uploadTokenResp.getToken(), handler, null);
    }

    public static void saveData(byte[] data, RESTService.GetUploadTokenResp uploadTokenResp, UpCompletionHandler handler) {
        if (manager == null) {
            synchronized (QiNiuManager.class) {
                if (manager == null)
                    manager = new UploadManager();
            }
        }
        manager.put(data, uploadTokenResp.getKey(), uploadTokenResp.getToken(), handler, null);
    }
}
