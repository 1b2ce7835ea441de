/*
 * Gates the picture chooser behind the camera and external storage permissions. choosePicWithCheck
 * does one of three things: it calls choosePic at once, hands a ChoosePicPermissionRequest to
 * showPermissAgain when a rationale should be shown, or asks the system directly under request
 * code 8. The activity must pass the system's answer back to onRequestPermissionsResult, which
 * turns that code into choosePic, onNeverAsk or onDeny.
 */
package sj.im.iron.user;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class UpDateUserDetailActivityPermissionsDispatcher {
    /**
     * Ties the system's answer back to this flow; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int REQUEST_CHOOSEPIC = 8;
    private static final String[] PERMISSION_CHOOSEPIC = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private UpDateUserDetailActivityPermissionsDispatcher() {
    }

    static void choosePicWithCheck(UpDateUserDetailActivity target) {
        // Both permissions must already be held for choosePic to run without a prompt.
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEPIC)) {
            target.choosePic();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEPIC)) {
            target.showPermissAgain(new UpDateUserDetailActivityPermissionsDispatcher.ChoosePicPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
        }
    }

    static void onRequestPermissionsResult(UpDateUserDetailActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CHOOSEPIC:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.choosePic();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEPIC)) {
                    target.onNeverAsk();
                } else {
                    target.onDeny();
                }
            default:
        }
    }

    private static final class ChoosePicPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so that a request kept by a dialog does not keep a finished activity alive;
         * proceed and cancel do nothing once the reference is cleared.
         */
        private final WeakReference<UpDateUserDetailActivity> weakTarget;

        private ChoosePicPermissionRequest(UpDateUserDetailActivity target) {
            this.weakTarget = new WeakReference(target);
        }

        public void proceed() {
            UpDateUserDetailActivity target = this.weakTarget.get();
            if(target != null) {
                ActivityCompat.requestPermissions(target, UpDateUserDetailActivityPermissionsDispatcher.PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
            }

        }

        public void cancel() {
            UpDateUserDetailActivity target = this.weakTarget.get();
            if(target != null) {
                target.onDeny();
            }

        }
    }
}
