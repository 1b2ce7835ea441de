/*
 * Gates choosePic behind the camera and external-storage permissions. choosePicWithCheck runs it
 * directly when both are held, shows the rationale dialog when the system asks for one, and
 * otherwise requests them under request code 7. The activity feeds the answer into
 * onRequestPermissionsResult, which then calls choosePic, onDeny or onNeverAsk.
 */
package sj.im.iron.login.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class UserDetailActivityPermissionsDispatcher {
  private static final int REQUEST_CHOOSEPIC = 7;

  private static final String[] PERMISSION_CHOOSEPIC = new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private UserDetailActivityPermissionsDispatcher() {
  }

  static void choosePicWithCheck(UserDetailActivity target) {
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

  static void onRequestPermissionsResult(UserDetailActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHOOSEPIC:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.choosePic();
        } else {
          // After a denial, a rationale no longer being due means the user chose not to be asked
          // again.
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

  private static final class ChoosePicPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so that a dialog left open does not keep a destroyed activity alive. Once the
     * activity is gone, both actions return without doing anything.
     */
    private final WeakReference<UserDetailActivity> weakTarget;

    private ChoosePicPermissionRequest(UserDetailActivity target) {
      this.weakTarget = new WeakReference<UserDetailActivity>(target);
    }

    @Override
    public void proceed() {
      UserDetailActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CHOOSEPIC, REQUEST_CHOOSEPIC);
    }

    @Override
    public void cancel() {
      UserDetailActivity target = weakTarget.get();
      if (target == null) return;
      target.onDeny();
    }
  }
}
