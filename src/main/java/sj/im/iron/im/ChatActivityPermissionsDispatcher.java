/*
 * Gates three ChatActivity actions behind Android runtime permissions: live (camera and audio),
 * voice handling (audio), and video (camera, audio and storage). Each WithCheck method runs the
 * action at once when every listed permission is already held. Otherwise it asks the system using
 * that action's request code. The activity must forward its permission result to
 * onRequestPermissionsResult, which matches the code and runs the action on a full grant. Live may
 * first show a rationale through target.why. The voice path keeps the triggering touch event in a
 * static field so the action can be replayed after the grant.
 */
package sj.im.iron.im;

import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ChatActivityPermissionsDispatcher {

  private ChatActivityPermissionsDispatcher() {
  }

  /**
   * Request codes 0, 1 and 2 are how onRequestPermissionsResult tells the three flows apart, so
   * they must stay distinct.
   */
  private static final int REQUEST_LIVE = 0;

  private static final String[] PERMISSION_LIVE = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

  static void liveWithCheck(ChatActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LIVE)) {
      target.live();
    } else {
      // When a rationale should be shown, the activity gets a request object instead of the system
      // dialog; its proceed asks the system and its cancel calls deny.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LIVE)) {
        target.why(new LivePermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_LIVE, REQUEST_LIVE);
      }
    }
  }

  /**
   * Holds the activity weakly so a pending rationale does not keep it alive; both methods do
   * nothing once it has been collected.
   */
  private static final class LivePermissionRequest implements PermissionRequest {
    private final WeakReference<ChatActivity> weakTarget;

    private LivePermissionRequest(ChatActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_LIVE, REQUEST_LIVE);
    }

    @Override
    public void cancel() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      target.deny();
    }
  }

  private static final int REQUEST_VOICEHANLDER = 1;

  private static final String[] PERMISSION_VOICEHANLDER = new String[] {"android.permission.RECORD_AUDIO"};

  /**
   * Only one voice request can be pending; a second check before the result arrives overwrites the
   * first.
   */
  private static GrantableRequest PENDING_VOICEHANLDER;

  static void voiceHanlderWithCheck(ChatActivity target, MotionEvent event) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_VOICEHANLDER)) {
      target.voiceHanlder(event);
    } else {
      // The event is kept so the same MotionEvent reaches voiceHanlder once permission is granted.
      PENDING_VOICEHANLDER = new VoiceHanlderPermissionRequest(target, event);
      ActivityCompat.requestPermissions(target, PERMISSION_VOICEHANLDER, REQUEST_VOICEHANLDER);
    }
  }

  private static final class VoiceHanlderPermissionRequest implements GrantableRequest {
    private final WeakReference<ChatActivity> weakTarget;

    private final MotionEvent event;

    private VoiceHanlderPermissionRequest(ChatActivity target, MotionEvent event) {
      this.weakTarget = new WeakReference<>(target);
      this.event = event;
    }

    @Override
    public void proceed() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_VOICEHANLDER, REQUEST_VOICEHANLDER);
    }

    @Override
    public void cancel() {
    }

    /**
     * Called from onRequestPermissionsResult after a full grant; it replays the stored event.
     */
    @Override
    public void grant() {
      ChatActivity target = weakTarget.get();
      if (target == null) return;
      target.voiceHanlder(event);
    }
  }

  private static final int REQUEST_GOTOVIDEO = 2;

  private static final String[] PERMISSION_GOTOVIDEO = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  static void goToVideoWithCheck(ChatActivity  target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOVIDEO)) {
      target.goToVideo();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_GOTOVIDEO,  REQUEST_GOTOVIDEO);
    }
  }

  /**
   * verifyPermissions requires every entry in grantResults to be granted, so one denial of the two
   * live permissions counts as a refusal.
   */
  static void onRequestPermissionsResult(ChatActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LIVE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.live();
        } else {
          // If no rationale is wanted after a denial, hint is called; a plain denial gets deny.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LIVE)) {
            target.hint();
          } else {
            target.deny();
          }
        }
        break;
      case REQUEST_VOICEHANLDER:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if(PENDING_VOICEHANLDER != null) {
            PENDING_VOICEHANLDER.grant();
          }
        }
          // Cleared whether or not the grant succeeded, so a later result cannot replay an old
          // event.
          PENDING_VOICEHANLDER = null;
        break;
        // A denied video request just returns; no hint or deny is called.
        case REQUEST_GOTOVIDEO:
          if (PermissionUtils.verifyPermissions(grantResults)) {
            target.goToVideo();
          }
          break;
      default:
        break;
    }
  }
}
