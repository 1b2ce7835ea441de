/*
 * Gates AudienceActivity.recodeScreen behind storage and audio-recording permissions.
 * recodeScreenWithCheck runs it at once when all three are held, and otherwise asks the system
 * with request code 10. The activity must forward its permission result to
 * onRequestPermissionsResult.
 */
package sj.im.iron.zego.activity;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class AudienceActivityPermissionsDispatcher {
    private static final int REQUEST_RECODESCREEN = 10;

    private static final String[] PERMISSION_RECODESCREEN = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"};

    private AudienceActivityPermissionsDispatcher() {
    }

    static void recodeScreenWithCheck(AudienceActivity target) {
        if(PermissionUtils.hasSelfPermissions(target, PERMISSION_RECODESCREEN)) {
            target.recodeScreen();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_RECODESCREEN, REQUEST_RECODESCREEN);
        }
    }

    static void onRequestPermissionsResult(AudienceActivity target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_RECODESCREEN:
                // Runs recodeScreen only when every requested permission was granted. A denial, or
                // any other request code, does nothing.
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.recodeScreen();
                }
                break;
        }
    }
}
