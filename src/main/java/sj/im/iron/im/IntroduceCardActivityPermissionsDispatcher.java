/*
 * Guards IntroduceCardActivity.savePhoto behind the two external-storage permissions.
 * savePhotoWithCheck runs it directly when both are held, shows the rationale when the system asks
 * for one, and otherwise requests them with a fixed code. The activity's
 * onRequestPermissionsResult must forward here to finish the flow.
 */
package sj.im.iron.im;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class IntroduceCardActivityPermissionsDispatcher {
  /**
   * Results carrying any other request code fall to the default branch and are ignored.
   */
  private static final int REQUEST_SAVEPHOTO = 5;

  private static final String[] PERMISSION_SAVEPHOTO = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private IntroduceCardActivityPermissionsDispatcher() {
  }

  static void savePhotoWithCheck(IntroduceCardActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SAVEPHOTO)) {
      target.savePhoto();
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEPHOTO)) {
      target.showWhy(new SavePhotoPermissionRequest(target));
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SAVEPHOTO, REQUEST_SAVEPHOTO);
    }
  }

  static void onRequestPermissionsResult(IntroduceCardActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SAVEPHOTO:
      // verifyPermissions requires every entry in grantResults to be granted, so granting only one
      // of the two permissions counts as a denial.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.savePhoto();
      } else {
        // After a denial, no rationale means the user chose not to be asked again, so onNeverAsk
        // runs. Otherwise it is a plain denial and onDeny runs.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SAVEPHOTO)) {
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

  private static final class SavePhotoPermissionRequest implements PermissionRequest {
    /**
     * A weak reference keeps a pending dialog request from holding the activity alive. proceed and
     * cancel do nothing once the activity is gone.
     */
    private final WeakReference<IntroduceCardActivity> weakTarget;

    private SavePhotoPermissionRequest(IntroduceCardActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      IntroduceCardActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SAVEPHOTO, REQUEST_SAVEPHOTO);
    }

    @Override
    public void cancel() {
      IntroduceCardActivity target = weakTarget.get();
      if (target == null) return;
      target.onDeny();
    }
  }
}
