/*
 * Checks CAMERA and WRITE_EXTERNAL_STORAGE before CreateGroupActivity.choosePic runs.
 * choosePicWithCheck either calls choosePic at once, shows the activity's rationale dialog, or
 * asks the system with request code 3. The system's answer returns through the activity's
 * onRequestPermissionsResult, which forwards it here.
 */
package sj.im.iron.im;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CreateGroupActivityPermissionsDispatcher {
  private static final int REQUEST_CHOOSEPIC = 3;

  /**
   * Both permissions are always requested together, matching the annotations on the activity.
   */
  private static final String[] PERMISSION_CHOOSEPIC = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private CreateGroupActivityPermissionsDispatcher() {
  }

  static void choosePicWithCheck(CreateGroupActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHOOSEPIC)) {
      target.choosePic();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHOOSEPIC)) {
        target.showPermissAgain(new ChoosePicPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
      }
    }
  }

  static void onRequestPermissionsResult(CreateGroupActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHOOSEPIC:
      // Every result must be granted. On refusal, if no rationale is due the user chose never to
      // be asked again, so onNeverAsk runs; otherwise onDeny runs.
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
   * Holds the activity weakly so a pending rationale dialog does not keep a finished activity
   * alive; both actions do nothing once it is gone.
   */
  private static final class ChoosePicPermissionRequest implements PermissionRequest {
    private final WeakReference<CreateGroupActivity> weakTarget;

    private ChoosePicPermissionRequest(CreateGroupActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      CreateGroupActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
    }

    @Override
    public void cancel() {
      CreateGroupActivity target = weakTarget.get();
      if (target == null) return;
      target.onDeny();
    }
  }
}
