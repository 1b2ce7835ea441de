/*
 * Records microphone audio into AAC files under the app's external cache "voice" folder, sampling
 * loudness while recording. startRecord names the file from the user id and current millis, then
 * configures and starts the single MediaRecorder. It also begins a main-looper loop that reads the
 * max amplitude into db every SPACE ms. stopRecord ends that loop and stops the recorder, then
 * either deletes the file or releases everything and returns the path. release also clears the
 * singleton, so the next getInstance creates a fresh recorder.
 */
package sj.im.iron.im.function;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;

/**
 * 语音录制
 */
public class RecordManager {
    private  static RecordManager manager;
    private MediaRecorder recorder;
    private String voicePath;
    private String parentPath=BaseApplication.getContext().getExternalCacheDir()+File.separator+"voice";
    /**
     * Passed to setMaxDuration, so the recorder ends a take by itself after 60000 ms (60 s).
     */
    private int maxTime=60000;

    public static RecordManager getInstance(){
        if(manager==null){
            synchronized (RecordManager.class){
                if (manager==null){
                    manager=new RecordManager();
                }
            }
        }
        return manager;
    }

    /**
     * Reference amplitude for the decibel value. With 1, db is 20·log10 of the raw amplitude.
     */
    private int BASE = 1;
    private int SPACE = 100;// 间隔取样时间
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };

    private RecordManager() {
        recorder=new MediaRecorder();
    }



    public void startRecord() {
        // reset returns the recorder to its initial state, so a new configuration can follow an
        // earlier stop.
        recorder.reset();
        long time = System.currentTimeMillis();
        // voicePath and filePath name the same file, of the form voice/<userId>_<millis>.aac. Only
        // filePath is used to create the folder.
        voicePath=parentPath+ File.separator+ SPManager.getUserId(BaseApplication.getContext())+"_"+time+".aac";
        File filePath = new File(parentPath, SPManager.getUserId(BaseApplication.getContext()) + "_" + time + ".aac");
        try {
            if(!filePath.getParentFile().exists()){
                filePath.getParentFile().mkdirs();
            }
            // MediaRecorder needs this order: audio source, output format, output file, encoder,
            // then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setOutputFile(voicePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setMaxDuration(maxTime);
            recorder.prepare();
            recorder.start();
            mHandler.post(mUpdateMicStatusTimer);
        } catch (IOException | RuntimeException e) {
            // start throws RuntimeException while another app holds the microphone.
            e.printStackTrace();
        }
    }

    public String stopRecord(boolean isDelete) {
        mHandler.removeCallbacks(mUpdateMicStatusTimer);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Thrown when the start failed or no audio came in yet; the file is then no clip.
            e.printStackTrace();
        }
        // The file is deleted and null returned only when it exists. If it does not exist,
        // execution falls through to release and the path is returned.
        if(isDelete){
            File file=new File(voicePath);
            if(file.exists()){
                file.delete();
                return null;
            }
        }
        // After release, the next getInstance call builds a new RecordManager with a fresh
        // recorder.
        release();
        return voicePath;
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
            manager=null;
        }
    }

    /**
     * Latest sampled loudness. updateMicStatus writes it on the main looper, and getDb reads it.
     */
    float db;

    private void updateMicStatus() {
        if (recorder != null) {
            // Example: an amplitude of 1000 gives a ratio of 1000, so db = 20·log10(1000) = 60. An
            // amplitude of 0 or 1 leaves db at 0.
            double ratio = (double) recorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝值
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            Log.d("RecordManager","分贝值："+db);
            this.db = (float) db;
            // Reschedules itself every SPACE ms. Sampling continues until stopRecord removes the
            // callback or release nulls the recorder.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    public float getDb(){
        return db;
    }
}
