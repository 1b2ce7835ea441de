/*
 * Shows the back camera's preview on a SurfaceView and turns RecordView's events, delivered on the
 * main thread through EventBus subscriptions, into either a JPEG capture or an MP4 recording in
 * the app's cache directory, then returns the file's path and kind as the activity result. The
 * camera is opened in onResume and released in onPause, while the surface callbacks start and stop
 * the preview, so the preview begins once both a camera and a valid surface exist, whichever comes
 * second. The busy flag lets only one capture run at a time; failed() clears it and shows
 * RecordView again, while a success finishes the activity instead.
 */
package sj.im.iron.im;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.data.event.BeginRecord;
import sj.im.iron.data.event.EndRecord;
import sj.im.iron.data.event.TakePhotoEvent;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.RecordView;

/**
 * 拍照/录像: the back camera's preview with RecordView. A tap takes a photo, a long press records a
 * video of up to 10 s (RecordView's events). The file goes back to ChatActivity with result code
 * 5, extra "type" (3 = video, 2 = photo) and extra "path".
 */
public class RecordVideoActivity extends BaseActivity implements SurfaceHolder.Callback {
    /**
     * Result code handed to setResult; the caller tells this screen's result apart by it.
     */
    public static final int RESULT_RECORD = 5;
    /**
     * Values of the "type" extra; they tell the receiver whether "path" names a JPEG or an MP4.
     */
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_VIDEO = 3;

    private static final String TAG = "RecordVideoActivity";

    SurfaceView surfaceView;
    RecordView recordView;

    private SurfaceHolder holder;
    /**
     * Null whenever no camera is held: before onResume, after onPause, or after a failed open;
     * every user checks it first.
     */
    private Camera camera;
    /**
     * Rotation of the back camera's image against the portrait screen.
     */
    private int orientation = 90;
    /**
     * Non-null only between beginRecord and stopRecorder; onPause and endRecord use its presence
     * to tell that a recording is running.
     */
    private MediaRecorder recorder;
    /**
     * Set to null when the start fails, so nothing later tries to keep or return that file.
     */
    private String videoPath;
    /**
     * True from the start of a photo or recording until failed(), onPause or the finish; takePhoto
     * and beginRecord ignore events while it is set, so a tap during a recording does nothing.
     */
    private boolean busy = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_video;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = findViewById(R.id.surfaceView);
        recordView = findViewById(R.id.recordView);
        holder = surfaceView.getHolder();
        // Surface events come back to surfaceCreated and surfaceDestroyed on this activity, which
        // start and stop the preview.
        holder.addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // openCamera returns at once when a camera is already held, so repeated resumes never open
        // it twice.
        openCamera();
    }

    @Override
    protected void onPause() {
        // Leaving the screen discards a recording in progress.
        if (recorder != null) {
            // Stopping first ends the recorder's use of the camera and locks it again, so
            // releaseCamera below can give it up.
            stopRecorder();
            if (videoPath != null) {
                new File(videoPath).delete();
            }
        }
        // The camera is freed on every pause and opened afresh in onResume.
        releaseCamera();
        // Clearing busy lets a capture start after returning, even if one was cut off by this
        // pause.
        busy = false;
        super.onPause();
    }

    private void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // Stays -1 when no back-facing camera exists; Camera.open() without an id is then
            // tried, and it returns null in that case, which the check below reports.
            int backId = -1;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backId = i;
                    // The same angle later drives the preview rotation, the JPEG rotation and the
                    // video's orientation hint; if the loop finds no back camera the field keeps
                    // its previous value, 90 at first.
                    orientation = info.orientation;
                    break;
                }
            }
            camera = backId >= 0 ? Camera.open(backId) : Camera.open();
            if (camera == null) {
                ToastUtils.showShortToast("相机不可用");
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous video focus is set only when listed, since setParameters throws on an
            // unsupported value.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // The JPEG comes out turned as the screen shows it.
            parameters.setRotation(orientation);
            camera.setParameters(parameters);
            // Turns only what the preview shows; saved frames are turned by setRotation and
            // setOrientationHint.
            camera.setDisplayOrientation(orientation);
            // If the surface is not ready yet, surfaceCreated starts the preview once it is.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                startPreview();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera failed", e);
            // Camera.open throws when the camera is busy or access is refused; releaseCamera drops
            // any half-set-up camera so the field is null again.
            releaseCamera();
            ToastUtils.showShortToast("相机不可用");
        }
    }

    /**
     * Called from both openCamera and surfaceCreated, and needs both a camera and a surface; a
     * failure is only logged, leaving the camera open with no preview.
     */
    private void startPreview() {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                // stopPreview may throw when no preview was running; release must still follow.
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
            camera.release();
            // Nulling the field lets openCamera open a new camera on the next resume.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops; the camera stays held until onPause, and surfaceCreated restarts
        // the preview on the same camera.
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private File newFile(String dir, String suffix) {
        // Falls back to the internal cache when external storage is unavailable.
        File parent = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        // Each capture kind gets its own subfolder, and the file is named by the current time in
        // milliseconds plus the suffix.
        File file = new File(parent, dir + File.separator + System.currentTimeMillis() + suffix);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * A short press on RecordView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void takePhoto(TakePhotoEvent event) {
        if (busy) {
            return;
        }
        if (camera == null) {
            failed("相机不可用");
            return;
        }
        // Set before takePicture so a second tap while the shutter runs is dropped; failed() or
        // finishing ends it.
        busy = true;
        try {
            // Only the JPEG callback is given; shutter and raw are null. The callback arrives on
            // the thread that opened the camera, the main thread here, since openCamera runs from
            // onResume.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // An empty JPEG counts as a failure rather than producing an empty file.
                    if (data == null || data.length == 0) {
                        failed("拍照失败");
                        return;
                    }
                    File file = newFile("photo", ".jpg");
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        out.write(data);
                    } catch (IOException e) {
                        Log.e(TAG, "save photo failed", e);
                        failed("拍照失败");
                        return;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // Reached only when the write succeeded; each failure branch returns before
                    // it.
                    finishWithResult(TYPE_PHOTO, file.getAbsolutePath());
                }
            });
        } catch (RuntimeException e) {
            // takePicture throws when the camera cannot capture, such as without a running
            // preview; failed() then clears busy.
            Log.e(TAG, "take picture failed", e);
            failed("拍照失败");
        }
    }

    /**
     * A long press on RecordView has passed its grow animation: recording starts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void beginRecord(BeginRecord event) {
        if (busy) {
            return;
        }
        // Unlike takePhoto this only toasts; RecordView reappears when the matching EndRecord
        // finds no recorder.
        if (camera == null) {
            ToastUtils.showShortToast("相机不可用");
            return;
        }
        busy = true;
        // The path is chosen before the recorder exists so the catch block below can delete
        // whatever was partly written.
        videoPath = newFile("video", ".mp4").getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder can use the camera only after it is unlocked; stopRecorder locks it
            // again afterwards.
            camera.unlock();
            recorder.setCamera(camera);
            // The setters must stay in this order: sources, then output format, then encoders and
            // sizes, then the output file, then prepare and start; calling one out of order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Camera.Size size = videoSize();
            recorder.setVideoSize(size.width, size.height);
            // 2 * 1024 * 1024 = 2097152 bits per second.
            recorder.setVideoEncodingBitRate(2 * 1024 * 1024);
            // Only tags the file with a rotation for players to apply; the stored frames stay in
            // sensor orientation.
            recorder.setOrientationHint(orientation);
            recorder.setOutputFile(videoPath);
            // Without a surface the recorder is prepared with no preview display.
            if (holder.getSurface() != null) {
                recorder.setPreviewDisplay(holder.getSurface());
            }
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "start record failed", e);
            // Any setter, prepare or start may throw; the partial recorder is freed and the camera
            // relocked, and because recorder becomes null the later EndRecord just shows the
            // button again.
            stopRecorder();
            new File(videoPath).delete();
            videoPath = null;
            failed("录制失败");
        }
    }

    /**
     * Release after a long press, or RecordView's 10 s limit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void endRecord(EndRecord event) {
        if (recorder == null) {
            // Nothing was recorded (no camera, or the start failed): offer the button again.
            recordView.setVisibility(View.VISIBLE);
            return;
        }
        // stopRecorder returns false when stop threw, as on a press too short to write a frame.
        boolean ok = stopRecorder();
        File file = videoPath == null ? null : new File(videoPath);
        // A take is kept only if stop succeeded and the file exists with at least one byte;
        // otherwise it is deleted, so the caller never gets an empty video.
        if (!ok || file == null || !file.isFile() || file.length() == 0) {
            if (file != null) {
                file.delete();
            }
            failed("录制失败");
            return;
        }
        finishWithResult(TYPE_VIDEO, file.getAbsolutePath());
    }

    /**
     * Returns false when the recorder had nothing to save (stop throws when no frame was written).
     */
    private boolean stopRecorder() {
        boolean ok = true;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop record failed", e);
                ok = false;
            }
            // reset and release free the native recorder whether or not stop succeeded; nulling it
            // makes a second call skip this block.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            try {
                // Returns the camera to this process after MediaRecorder used it; lock may throw
                // when it was never unlocked, as when the start failed earlier, and that is
                // ignored.
                camera.lock();
            } catch (RuntimeException ignored) {
            }
        }
        return ok;
    }

    /**
     * The largest supported video (or preview) size up to 720p; 640x480 if the camera names none.
     */
    private Camera.Size videoSize() {
        Camera.Parameters parameters = camera.getParameters();
        // A null list means the device uses its preview sizes for video too, so those stand in.
        List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes == null || sizes.isEmpty()) {
            sizes = parameters.getSupportedPreviewSizes();
        }
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Keeps the largest area not above 1280 * 720 = 921600 pixels; from 1920x1080,
                // 1280x720 and 640x480 it picks 1280x720, since 2073600 is over the cap.
                if (s.width * s.height <= 1280 * 720 && (best == null || s.width * s.height > best.width * best.height)) {
                    best = s;
                }
            }
        }
        if (best == null) {
            // Camera.Size is an inner class, so the fallback is built through the camera instance.
            best = camera.new Size(640, 480);
        }
        return best;
    }

    /**
     * Ends the current attempt without leaving the screen; clearing busy lets the next tap or long
     * press start a new one.
     */
    private void failed(String msg) {
        busy = false;
        ToastUtils.showShortToast(msg);
        // RecordView hides itself after each press; show it again for another try.
        recordView.setVisibility(View.VISIBLE);
    }

    /**
     * busy stays set here, so no further event starts a capture while the activity finishes.
     */
    private void finishWithResult(int type, String path) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("path", path);
        setResult(RESULT_RECORD, intent);
        finish();
    }
}
