/*
 * Plays one looping video inside a fragment whose visibility is driven by setUserVisibleHint, and
 * moves a thin progress bar along with playback. onViewCreated resolves the path and starts
 * playback if the page is already visible. setUserVisibleHint starts playback when the page
 * becomes visible, and pauses it and stops polling when hidden. Once the video is prepared, a
 * single-thread scheduler calls this fragment's run() every 10 ms to copy the player position into
 * the progress bar. onDestroy stops playback and shuts the scheduler down.
 */
package sj.im.iron.im.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.VideoView;

import butterknife.BindView;

import com.danikula.videocache.HttpProxyCacheServer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import sj.im.iron.R;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.base.BaseFragment;
import sj.im.iron.utils.GsonUtils;

/**
 * 视频详情
 */
public class VideoDetailFragment extends BaseFragment implements Runnable{


    @BindView(R.id.videoView)
    VideoView videoView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    /**
     * Set in onPrepared and null until the first preparation. The hidden branch of
     * setUserVisibleHint uses it to tell whether there is a player to pause.
     */
    MediaPlayer mediaPlayer;
    @BindView(R.id.progressBar_center)
    ProgressBar centerProgressbar;
    private String path;
    /**
     * Runs the progress poll. It is shut down and nulled when the page is hidden or destroyed, and
     * created again lazily before the next schedule.
     */
    private ScheduledExecutorService singleThread;
    private boolean isStop;
    /**
     * Set in onCreateView so that setUserVisibleHint ignores visibility changes that arrive before
     * the view exists.
     */
    boolean isPrepared;


    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_video_detail;
    }

    public static VideoDetailFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString("path", path);
        VideoDetailFragment fragment = new VideoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        isPrepared = true;
        View view;
        // On first creation the layout is inflated into root and the base class's onCreateView
        // runs. On later calls the cached root is detached from its old parent and returned as it
        // is.
        if (root == null) {
            root = inflater.inflate(getViewLayoutId(), container, false);
            view=super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // 复用已创建的视图，先从旧的父布局中移除
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
            view=root;
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Both conditions are needed. Becoming visible before the view exists does nothing, and
        // every other call pauses the video and stops polling.
        if (isPrepared && isVisibleToUser) {
            if(singleThread==null){
                singleThread= Executors.newSingleThreadScheduledExecutor();
            }
            // Setting the URI reloads the video, so each time the page becomes visible the player
            // prepares again and onPrepared runs once more.
            videoView.setVideoURI(Uri.parse(path));
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    centerProgressbar.setVisibility(View.GONE);
                    int duration = mp.getDuration();
                    progressBar.setMax(duration);
                    mp.setLooping(true);
                    // Swiped away before it was ready: it stays paused and is not polled.
                    if (!getUserVisibleHint()) {
                        videoView.pause();
                        return;
                    }
                    videoView.start();
                    isStop=false;
                    if(singleThread==null){
                        singleThread= Executors.newSingleThreadScheduledExecutor();
                    }
                    // Starts immediately and repeats at a fixed 10 ms rate on the scheduler
                    // thread. Each tick runs this fragment's run().
                    singleThread.scheduleAtFixedRate(VideoDetailFragment.this, 0, 10, TimeUnit.MILLISECONDS);
                }
            });
        } else {
            // A non-null mediaPlayer means the video was prepared at least once, so pause has a
            // player to act on.
            if (mediaPlayer != null) {
                videoView.pause();
                isStop = true;
            }
            if (singleThread != null) {
                // shutdownNow cancels the periodic progress task. Nulling the field makes the next
                // visible call build a fresh executor.
                singleThread.shutdownNow();
                singleThread=null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // A path containing "media-url" is treated as JSON and replaced by its mediaUrl field.
        path = getArguments().getString("path");
        if(path.contains("media-url")){
            path=GsonUtils.jsonToMedia(path).mediaUrl;
        }
        // Remote URLs are swapped for the cache proxy's URL, so the player reads through the
        // proxy. Other paths are used unchanged.
        if (path.startsWith("http")) {
            HttpProxyCacheServer proxy = BaseApplication.getProxy(BaseApplication.getContext());
            path = proxy.getProxyUrl(path);
        }

        // Handles a page that is already visible when created. An earlier setUserVisibleHint(true)
        // that arrived before onCreateView found isPrepared false and did nothing.
        if(getUserVisibleHint()){
            singleThread= Executors.newSingleThreadScheduledExecutor();
            videoView.setVideoURI(Uri.parse(path));
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer = mp;
                    centerProgressbar.setVisibility(View.GONE);
                    int duration = mp.getDuration();
                    progressBar.setMax(duration);
                    mp.setLooping(true);
                    if (!getUserVisibleHint()) {
                        videoView.pause();
                        return;
                    }
                    videoView.start();
                    isStop=false;
                    if(singleThread==null){
                        singleThread= Executors.newSingleThreadScheduledExecutor();
                    }
                    singleThread.scheduleAtFixedRate(VideoDetailFragment.this, 0, 10, TimeUnit.MILLISECONDS);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
            mediaPlayer = null;
        }
        // Unlike shutdownNow in the hidden branch, shutdown lets a tick that is already running
        // finish.
        if (singleThread != null && !singleThread.isShutdown()) {
            singleThread.shutdown();
            singleThread=null;
        }
    }

    @Override
    public void run() {
        // Runs on the scheduler thread. Ticks are skipped while the video is paused or the page is
        // hidden.
        if (videoView != null && videoView.isPlaying()&&getUserVisibleHint()) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            // Progress is in milliseconds, matching the max taken from getDuration. For example, a
            // position of 2500 with a 10000 ms duration fills a quarter of the bar.
            progressBar.setProgress(currentPosition);
        }
    }
}
