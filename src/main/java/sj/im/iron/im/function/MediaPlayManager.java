/*
 * Process-wide voice-clip player built around one lazily created MediaPlayer. startOrStop toggles
 * by list position: a new position resets the player and plays its URL asynchronously, while the
 * same position stops playback. The field now holds the playing position, or -1 when nothing
 * plays. Completion resets now to -1. release frees the player and drops the singleton, so
 * getManager then builds a new instance.
 */
package sj.im.iron.im.function;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 语音播放
 */
public class MediaPlayManager {
    private  static MediaPlayManager manager;
    private MediaPlayer player;
    public static MediaPlayManager getManager(){
        if(manager==null){
            synchronized (MediaPlayManager.class){
                if (manager==null){
                    manager=new MediaPlayManager();
                }
            }
        }
        return manager;
    }

    /**
     * -1 means nothing is playing. This value is compared with the position passed to startOrStop.
     */
    private int now = -1;

    private MediaPlayManager() {
    }

    public void startPlayVoice(String url) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Clearing the position lets the next tap on the same item play it again
                    // instead of calling stop.
                    getManager().setNow(-1);
                }
            });
        }
        // reset returns the player to idle, so setDataSource is allowed whether a clip was
        // playing, stopped or finished.
        player.reset();
        try {
            player.setDataSource(url);
            // Playback starts in the prepared callback, not here.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Requires startPlayVoice to have created the player. A stopped player needs a reset before it
     * can play again, and startPlayVoice performs that reset.
     */
    public void stopPlay() {
        if (player.isPlaying()) {
            player.stop();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
            manager=null;
        }
    }
    public void setNow(int now) {
        this.now = now;
    }

    /**
     * Replaces the completion listener installed in startPlayVoice, so now is no longer reset to
     * -1 unless the new listener does it.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l){
         player.setOnCompletionListener(l);
    }

    /**
     * Example: with now at -1, tapping position 3 plays its URL and sets now to 3. Tapping 3 again
     * stops playback and sets now back to -1. Tapping 5 instead switches to the new clip.
     */
    public void startOrStop(int position, String url) {
        if (position != now) {
            startPlayVoice(url);
            now = position;
        } else {
            stopPlay();
            now = -1;
        }
    }

    OnTimeListener timeListener;

    public void setTimeListener(OnTimeListener listener){
        timeListener=listener;
    }

    public interface OnTimeListener {
        void onTime(String time);
    }
}
