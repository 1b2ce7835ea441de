/*
 * Gates GroupDetailActivity's choosePic behind the camera and external-storage write permissions.
 * choosePicWithCheck calls choosePic straight away when both are held. If a rationale should be
 * shown, it hands the activity a request object to resume or cancel; otherwise it asks the system
 * directly under request code 4. The activity has to forward its permission results to
 * onRequestPermissionsResult. That method calls choosePic once every permission is granted,
 * onNeverAsk when denied with no rationale left to show, and onDeny when denied but a rationale
 * can still be shown.
 */
package sj.im.iron.im;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class GroupDetailActivityPermissionsDispatcher {
    /**
     * Request code that ties the system's result back to this flow; other codes are ignored below.
     */
    private static final int REQUEST_CHOOSEPIC = 4;
    private static final String[] PERMISSION_CHOOSEPIC = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private GroupDetailActivityPermissionsDispatcher() {
    }

    /**
     * Starting point of the flow, used instead of calling choosePic directly.
     */
    static void choosePicWithCheck(GroupDetailActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEPIC)) {
            target.choosePic();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEPIC)) {
            target.showPermissAgain(new ChoosePicPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
        }
    }

    static void onRequestPermissionsResult(GroupDetailActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CHOOSEPIC:
                // verifyPermissions requires every entry in grantResults to be granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.choosePic();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEPIC)) {
                        target.onNeverAsk();
                    } else {
                        target.onDeny();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handed to showPermissAgain so the activity's rationale UI can resume the request or cancel
     * it. It holds the activity weakly, so a pending request does not keep a destroyed activity
     * alive; if the activity is gone, both methods do nothing.
     */
    private static final class ChoosePicPermissionRequest implements PermissionRequest {
        private final WeakReference<GroupDetailActivity> weakTarget;

        private ChoosePicPermissionRequest(GroupDetailActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            GroupDetailActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
        }

        @Override
        public void cancel() {
            GroupDetailActivity target = weakTarget.get();
            if (target == null) return;
            target.onDeny();
        }
    }


}
