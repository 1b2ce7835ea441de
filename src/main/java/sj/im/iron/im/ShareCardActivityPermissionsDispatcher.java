/*
 * Runs ShareCardActivity.savePhoto only when both storage permissions are held. savePhotoWithCheck
 * saves at once if they are granted, shows the rationale dialog if the system advises it, and
 * otherwise asks the system. onRequestPermissionsResult then sends the answer to savePhoto,
 * onNeverAsk or onDeny.
 */
package sj.im.iron.im;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ShareCardActivityPermissionsDispatcher {
    private static final String[] PERMISSION_SAVEPHOTO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * The same code must be used when asking and when routing the result; other codes are ignored.
     */
    private static final int REQUEST_SAVEPHOTO = 6;

    private ShareCardActivityPermissionsDispatcher() {
    }

    static void savePhotoWithCheck(ShareCardActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEPHOTO)) {
            target.savePhoto();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEPHOTO)) {
            target.showWhy(new ShareCardActivityPermissionsDispatcher.SavePhotoPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SAVEPHOTO, REQUEST_SAVEPHOTO);
        }

    }

    static void onRequestPermissionsResult(ShareCardActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SAVEPHOTO:
                // All results must be granted. If not, and the system no longer advises a
                // rationale after the denial, the user chose never to be asked again.
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.savePhoto();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEPHOTO)) {
                    target.onNeverAsk();
                } else {
                    target.onDeny();
                }
            default:
        }
    }

    /**
     * Holds the activity weakly so an open dialog does not keep it alive. proceed and cancel do
     * nothing once the activity has been collected.
     */
    private static final class SavePhotoPermissionRequest implements PermissionRequest {
        private final WeakReference<ShareCardActivity> weakTarget;

        private SavePhotoPermissionRequest(ShareCardActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        public void proceed() {
            ShareCardActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, ShareCardActivityPermissionsDispatcher.PERMISSION_SAVEPHOTO, REQUEST_SAVEPHOTO);
            }

        }

        public void cancel() {
            ShareCardActivity target = this.weakTarget.get();
            if(target != null) {
                target.onDeny();
            }

        }
    }
}
