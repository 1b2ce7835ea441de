/*
 * Runs the anchor side of a group live room: it reads the launch extras, logs into a Zego room,
 * previews and publishes its own camera stream, and plays other members' streams into LiveViews
 * inside the container. Each added or removed stream updates two matching layouts: the on-screen
 * grid through resetLayoutParams, and the server-side mix through setSize and
 * updateMixInputStreams, whose result is published as stream extra info. EventBus subscribers on
 * the main thread handle likes, danmaku, keyboard movement and song requests. A song plays a "bgm"
 * stream, and a scheduled executor posts lyric indexes to ScrollHandler. Screen recording captures
 * video and SDK audio separately, then converts the audio from PCM to WAV to AAC and mixes it into
 * the video.
 */
package sj.im.iron.zego.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTouch;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.orhanobut.logger.Logger;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.AuxData;
import com.zego.zegoliveroom.entity.ZegoMixStreamInfo;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoStreamQuality;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.bean.WaveHeader;
import sj.im.iron.data.event.MoveDown;
import sj.im.iron.data.event.MoveUp;
import sj.im.iron.data.event.SingEvent;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.im.function.ScreenRecorder;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMLive;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.utils.DownLoadManager;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.SoftKeyInputHidUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.zego.ZegoApiManager;
import sj.im.iron.zego.adapter.DanMuAdapter;
import sj.im.iron.zego.adapter.LrcAdapter;
import sj.im.iron.zego.lrc.Lyric;
import sj.im.iron.zego.lrc.LyricUtils;
import sj.im.iron.zego.widget.LiveView;
import sj.im.iron.zego.widget.MyRecyclerView;
import sj.im.iron.zego.widget.TVContainer;

/**
 * PermissionsDispatcher generates AnchorActivityPermissionsDispatcher from this annotation;
 * clickRecord and onRequestPermissionsResult call into it so recodeScreen runs only after the
 * storage and audio permissions are granted.
 */
@RuntimePermissions
public class AnchorActivity extends BaseActivity {

    /**
     * The what code of the messages the lyric ticker sends to ScrollHandler, and the only code
     * that ScrollHandler acts on.
     */
    public static final int MSG_SCROLL = 1;
    /**
     * Loading image, hidden once login succeeds and preview starts, or when a played stream first
     * reports a video size.
     */
    @BindView(R.id.loading)
    ImageView loadIv;

    /**
     * Holds one LiveView per video stream; the child index decides the slot resetLayoutParams
     * gives it, and the anchor's own view is added first after login.
     */
    @BindView(R.id.container)
    TVContainer container;

    /**
     * Danmaku input bar: clickDanmuBtn shows it, a touch on the container hides it, and
     * MoveUp/MoveDown shift it with the keyboard.
     */
    @BindView(R.id.rl_danmu)
    RelativeLayout danmuRl;

    @BindView(R.id.recyclerView)
    MyRecyclerView recyclerView;

    @BindView(R.id.et_danmu)
    EditText danmuEt;

    /**
     * Made unclickable while a pushed song START is in effect and clickable again on END.
     */
    @BindView(R.id.rl_sing)
    RelativeLayout singRl;

    @BindView(R.id.iv_sing)
    ImageView singIv;

    /**
     * Visible only while this anchor has started its own song through a non-push SingEvent;
     * onDestroy checks it to decide whether to send END.
     */
    @BindView(R.id.ll_end)
    LinearLayout endLl;

    /**
     * Lyric panel, shown by showLrcAndScroll and hidden by clickEndLrc or a pushed END.
     */
    @BindView(R.id.ll_lrc)
    LinearLayout lrcLl;

    @BindView(R.id.recyclerView_lrc)
    MyRecyclerView lrcRecyclerView;

    /**
     * Set from the "data" extra; its group ID goes into every IM call and LiveView, and its name
     * is the room name at login.
     */
    private RESTGroup.SimpleGroupInfo groupInfo;

    /**
     * Backing list of the danmaku adapter; local sends and pushes both append to it and then call
     * notifyItemInserted on the new last index.
     */
    ArrayList<String> danmuList = new ArrayList<>();
    DanMuAdapter adapter;
    /**
     * Maps stream ID to its LiveView: the anchor's own view under mPublishStreamID plus one entry
     * for each played stream whose ID lacks "bgm".
     */
    Map<String, LiveView> map = new ConcurrentHashMap<>();

    /**
     * Replaced, not changed in place, for each song by showLrcAndScroll; the ticker thread reads
     * it, and ScrollHandler reads its size.
     */
    List<Lyric.Sentence> lrcList = new ArrayList<>();
    LrcAdapter lrcAdapter;
    /**
     * Shared SDK instance taken from the ZegoApiManager singleton when the field is initialised;
     * the callbacks set in onCreate are cleared again on teardown.
     */
    ZegoLiveRoom mZegoLiveRoom = ZegoApiManager.getInstance().getZegoLiveRoom();
    private int mSelectedBeauty;
    private int mSelectedFilter;
    private String mRoomID;
    private int mAppOrientation;
    private String mPublishTitle;
    private String mPublishStreamID;
    /**
     * Set to 2 in initPublishConfigs, before startPublishing reads it.
     */
    private int mPublishFlag;
    /**
     * Mix output ID, built as "mix-" plus the publish stream ID.
     */
    private String mMixStreamID;
    private boolean mEnableFrontCam;
    private boolean mEnableTorch;
    /**
     * Becomes true only when a publish state update reports 0; out and onDestroy use it to choose
     * between stopping the publish and sending a quit sync.
     */
    boolean mIsPublishing;
    /**
     * Set by a non-push SingEvent; requestSongSuccess plays the song stream only while it is true,
     * and pushes, clickEndLrc and END reset it.
     */
    boolean isStart;
    private boolean isFirst = true;
    /**
     * Inputs of the server-side mix; setSize rewrites it with the video entries first, in order,
     * and at most one "bgm" entry last.
     */
    private List<ZegoMixStreamInfo> mMixStreamInfos = new ArrayList<>();

    /**
     * User IDs keyed to themselves, so each ID appears once: the own ID is added in onCreate, join
     * requesters are added, and deleted streams remove the part of their ID before the first "_".
     * The key set is sent as userIDs in the stream extra info.
     */
    private Map<String, String> liveUserMap = new LinkedTreeMap<>();
    /**
     * Request code for the screen-capture permission intent, matched again in onActivityResult.
     */
    private int REQUEST_CODE = 1;

    /**
     * Camera on/off state saved in onStop and restored in onResume; it starts true, so the first
     * resume enables the camera.
     */
    private boolean cameraStatus = true;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_anchor;
    }

    /**
     * Reads every launch extra and expects the extras bundle to be present. Missing booleans
     * default to false and missing ints to 0, including identity, which has no explicit default.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        groupInfo = (RESTGroup.SimpleGroupInfo) intent.getExtras().getSerializable("data");
        mPublishTitle = intent.getExtras().getString("PUBLISH_TITLE");
        mPublishStreamID = intent.getExtras().getString("streamId");
        identity = intent.getExtras().getInt("identity");
        mRoomID = intent.getExtras().getString("ROOM_ID");
        mEnableFrontCam = intent.getExtras().getBoolean("ENABLE_FRONT_CAM", false);
        mEnableTorch = intent.getExtras().getBoolean("ENABLE_TORCH", false);
        mSelectedBeauty = intent.getExtras().getInt("SELECTED_BEAUTY", 0);
        mSelectedFilter = intent.getExtras().getInt("SELECTED_FILTER", 0);
        mAppOrientation = intent.getExtras().getInt("APP_ORIENTATION", 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so groupInfo, identity and the stream IDs are
        // already set when the base class runs.
        getIntentData();
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole live session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SoftKeyInputHidUtils.assistActivityLive(this);
        // The anchor's own ID goes in first, so the userIDs list in the extra info includes the
        // publisher.
        liveUserMap.put(SPManager.getUserId(this) + "", SPManager.getUserId(this) + "");
        initDanmuRecyclver();
        initLrcRecyclerView();
        initEditText();
        // Logs in with the role from the identity extra; only error code 0 leads on to preview and
        // publishing through handleLoginRoomSuccess.
        mZegoLiveRoom.loginRoom(mRoomID, groupInfo.getName(), identity,
                new IZegoLoginCompletionCallback() {
                    @Override
                    public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
                        if (errorCode == 0) {
                            handleLoginRoomSuccess(zegoStreamInfos);
                        } else {
                            handleAnchorLoginRoomFail(errorCode);
                        }
                    }

                    private void handleAnchorLoginRoomFail(int errorCode) {
                        ToastUtils.showShortToast("登录失败");
                    }
                });
        // Publisher callbacks: publish state, join requests and the result of the mix
        // configuration.
        mZegoLiveRoom.setZegoLivePublisherCallback(new IZegoLivePublisherCallback() {
            @Override
            public void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> streamInfo) {
                // State 0 marks a successful publish; the loop finds the LiveView whose user ID
                // equals the logged-in user and asks it for its like count. Long.valueOf unboxes
                // here, so the comparison is numeric and a non-numeric user ID would throw
                // NumberFormatException.
                if (stateCode == 0) {
                    mIsPublishing = true;
                    for (int i = 0; i < container.getChildCount(); i++) {
                        LiveView childAt = (LiveView) container.getChildAt(i);
                        if (Long.valueOf(childAt.getUserId()) == SPManager.getUserId(BaseApplication.getContext())) {
                            childAt.querySelfDianZanNum();
                        }
                    }
                } else {
                    mIsPublishing = false;
                }
            }

            @Override
            public void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
                handleJoinLiveRequest(seq, fromUserID, fromUserName, roomID);
            }

            // Accepts every join request with response 0 and records the requester so its ID goes
            // out in the next userIDs list.
            private void handleJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
                mZegoLiveRoom.respondJoinLiveReq(seq, 0);
                liveUserMap.put(fromUserID, fromUserID);
            }

            @Override
            public void onPublishQualityUpdate(String streamID, ZegoStreamQuality zegoStreamQuality) {

            }

            @Override
            public AuxData onAuxCallback(int dataLen) {
                return null;
            }

            @Override
            public void onCaptureVideoSizeChangedTo(int width, int height) {

            }

            @Override
            public void onMixStreamConfigUpdate(int errorCode, String mixStreamID, HashMap<String, Object> streamInfo) {
                handleMixStreamStateUpdate(errorCode, mixStreamID, streamInfo);
            }

            // Sends extra info only when the mix succeeded, the own LiveView exists, and both an
            // HLS URL and an RTMP URL came back. getShareUrlList adds HLS before RTMP, so index 0
            // is HLS and index 1 is RTMP; with only one of them the size is 1 and nothing is sent.
            private void handleMixStreamStateUpdate(int errorCode, String mixStreamID, HashMap<String, Object> streamInfo) {
                if (errorCode == 0) {

                    LiveView viewLivePublish = map.get(mPublishStreamID);
                    List<String> listUrls = getShareUrlList(streamInfo);
                    if (null != viewLivePublish && listUrls.size() == 2) {
                        Map<String, Object> mapUrls = new HashMap<>();
                        // Gson serialises the map to JSON such as
                        // {"first":"true","mixStreamID":"mix-s1","Hls":...,"rtmp":...,"userIDs":[...]};
                        // "first" is stored as the string "true", not as a boolean.
                        mapUrls.put("first", String.valueOf(true));
                        mapUrls.put("mixStreamID", mixStreamID);
                        mapUrls.put("Hls", listUrls.get(0));
                        mapUrls.put("rtmp", listUrls.get(1));
                        mapUrls.put("userIDs", liveUserMap.keySet());
                        Gson gson = new Gson();
                        String json = gson.toJson(mapUrls);
                        mZegoLiveRoom.updateStreamExtraInfo(json);
                    }
                }
            }
        });

        // Player callbacks; only play-state and video-size updates do anything here.
        mZegoLiveRoom.setZegoLivePlayerCallback(new IZegoLivePlayerCallback() {
            @Override
            public void onPlayStateUpdate(int stateCode, String streamID) {
                // A song stream that starts playing joins the mix through handleStreamAdded, which
                // makes no view for "bgm" IDs, and then shows the lyrics; singEvent must already
                // be set by singing.
                if (stateCode == 0 && streamID.contains("bgm")) {
                    ZegoStreamInfo info = new ZegoStreamInfo();
                    info.streamID = streamID;
                    ZegoStreamInfo[] infos = {info};
                    handleStreamAdded(infos);
                    showLrcAndScroll(singEvent);
                }
            }

            @Override
            public void onPlayQualityUpdate(String streamID, ZegoStreamQuality zegoStreamQuality) {

            }

            @Override
            public void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {

            }

            @Override
            public void onRecvEndJoinLiveCommand(String fromUserID, String fromUserName, String roomID) {

            }

            @Override
            public void onVideoSizeChangedTo(String streamID, int width, int height) {
                handleVideoSizeChanged(streamID, width, height);
            }

            // The first size report of a played stream hides the loading image.
            protected void handleVideoSizeChanged(String streamID, int width, int height) {
                loadIv.setVisibility(View.GONE);
            }
        });

        // Room callbacks: kick-out and disconnect only show a toast, and stream updates drive the
        // grid and the mix.
        mZegoLiveRoom.setZegoRoomCallback(new IZegoRoomCallback() {
            @Override
            public void onKickOut(int reason, String roomID) {
                ToastUtils.showShortToast("主播,onKickOut");
            }

            @Override
            public void onDisconnect(int errorCode, String roomID) {
                ToastUtils.showShortToast("主播,onDisconnect");
            }

            @Override
            public void onStreamUpdated(int type, ZegoStreamInfo[] listStream, String roomID) {
                // Null or empty lists are ignored, as are update types other than 2001 and 2002.
                if (listStream != null && listStream.length > 0) {
                    // 2001: streams added, 2002: streams deleted
                    switch (type) {
                        case 2001:
                            handleStreamAdded(listStream);
                            break;
                        case 2002:

                            handleStreamDeleted(listStream);
                            break;
                        default:
                            break;
                    }
                }

            }

            @Override
            public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String roomID) {

            }

            @Override
            public void onRecvCustomCommand(String userID, String userName, String content, String roomID) {

            }
        });
    }

    /**
     * For each deleted stream without "bgm" in its ID, removes its view, map entry and user ID,
     * lays out the grid again and stops playing it. Every deleted stream also leaves the mix list,
     * and the remaining inputs are laid out and sent again. Example: deleting "123_abc" removes
     * user "123" from liveUserMap.
     */
    private void handleStreamDeleted(ZegoStreamInfo[] listStream) {
        if (listStream != null && listStream.length > 0) {
            for (ZegoStreamInfo info : listStream) {
                if (!info.streamID.contains("bgm")) {
                    LiveView liveView = map.get(info.streamID);
                    container.removeView(liveView);
                    map.remove(info.streamID);
                    // split("_")[0] takes the part before the first underscore, or the whole ID
                    // when there is none.
                    liveUserMap.remove(info.streamID.split("_")[0]);
                    resetLayoutParams();
                    mZegoLiveRoom.stopPlayingStream(info.streamID);
                }
                // Mix entries are removed for every deleted stream, music included (its entry holds
                // the ID with ZegoApiManager.BGM_PRE in front), even though only non-music streams
                // have a view to remove.
                Iterator<ZegoMixStreamInfo> iterator = mMixStreamInfos.iterator();
                while (iterator.hasNext()) {
                    ZegoMixStreamInfo next = iterator.next();
                    if (next.streamID.equals(info.streamID) || next.streamID.equals(ZegoApiManager.BGM_PRE + info.streamID)) {
                        iterator.remove();
                    }
                }
            }
            // The array is sized before setSize but filled after it, so it holds the reordered
            // list; setSize only regroups entries and never changes the count.
            int size = mMixStreamInfos.size();
            ZegoMixStreamInfo infos[] = new ZegoMixStreamInfo[size];

            setSize(mMixStreamInfos);
            for (int i = 0; i < size; i++) {
                infos[i] = mMixStreamInfos.get(i);
                // infos[i] points at the same object, so giving the ID the prefix after the
                // assignment still changes what is sent.
                if (mMixStreamInfos.get(i).streamID.startsWith("bgm")) {
                    mMixStreamInfos.get(i).streamID = ZegoApiManager.BGM_PRE + mMixStreamInfos.get(i).streamID;
                }
            }
            mZegoLiveRoom.updateMixInputStreams(infos);
        }
    }

    /**
     * Non-"bgm" streams get a LiveView with the stream's user ID, a slot in the grid, and playback
     * into the view's TextureView in view mode 1. Every stream, songs included, becomes a mix
     * input after the own publish entry. Example: an empty list plus guest "g1" gives [own, g1],
     * which setSize splits into a top half and a bottom half.
     */
    private void handleStreamAdded(ZegoStreamInfo[] listStream) {
        if (listStream != null && listStream.length > 0) {
            for (ZegoStreamInfo streamInfo : listStream) {
                if (!streamInfo.streamID.contains("bgm")) {
                    LiveView value = new LiveView(AnchorActivity.this, streamInfo.userID, groupInfo.getGroupId(), true);
                    map.put(streamInfo.streamID, value);
                    container.addView(value);
                    resetLayoutParams();
                    mZegoLiveRoom.startPlayingStream(streamInfo.streamID, value.getTextureView());
                    mZegoLiveRoom.setViewMode(1, streamInfo.streamID);

                }
                // the own publish stream always comes first in the mix list
                if (mMixStreamInfos.size() == 0) {
                    ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
                    mixStreamInfo.streamID = mPublishStreamID;
                    mMixStreamInfos.add(mixStreamInfo);
                }
                // Both branches add the same entry, so each added stream gets one mix input,
                // whatever the list size.
                if (mMixStreamInfos.size() == 1) {
                    ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
                    mixStreamInfo.streamID = streamInfo.streamID;
                    mMixStreamInfos.add(mixStreamInfo);
                } else {
                    ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
                    mixStreamInfo.streamID = streamInfo.streamID;
                    mMixStreamInfos.add(mixStreamInfo);
                }
            }
            setSize(mMixStreamInfos);
            int size = mMixStreamInfos.size();
            ZegoMixStreamInfo infos[] = new ZegoMixStreamInfo[size];

            for (int i = 0; i < size; i++) {
                // IDs that start with "bgm" get ZegoApiManager.BGM_PRE in front before they are
                // sent; handleStreamDeleted matches deleted streams against both that form and the
                // plain ID.
                if (mMixStreamInfos.get(i).streamID.startsWith("bgm")) {
                    mMixStreamInfos.get(i).streamID = ZegoApiManager.BGM_PRE + mMixStreamInfos.get(i).streamID;
                }
                infos[i] = mMixStreamInfos.get(i);
            }
            mZegoLiveRoom.updateMixInputStreams(infos);
        }
    }

    /**
     * The layout manager refuses vertical scrolling, so finger drags do not move the lyrics;
     * ScrollHandler places them with scrollToPosition.
     */
    private void initLrcRecyclerView() {
        LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layout.setSmoothScrollbarEnabled(true);
        lrcRecyclerView.setLayoutManager(layout);
        lrcAdapter = new LrcAdapter(lrcList);
        lrcRecyclerView.setAdapter(lrcAdapter);
        lrcAdapter.bindToRecyclerView(lrcRecyclerView);
    }

    /**
     * Only the IME send action sends and returns true; other actions return false and keep their
     * default handling.
     */
    private void initEditText() {
        danmuEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendDanmu();
                    flag = true;
                }
                return flag;
            }
        });
    }

    /**
     * Stacking from the end fills the danmaku list from the bottom up, and user scrolling is
     * turned off, as for the lyrics.
     */
    private void initDanmuRecyclver() {
        LinearLayoutManager layout = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,
                false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layout.setStackFromEnd(true);
        layout.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layout);
        adapter = new DanMuAdapter(danmuList, this);
        recyclerView.setAdapter(adapter);
    }

    // lays out the live views in the container depending on how many there are
    private void resetLayoutParams() {
        // Sizes come from the container's current width and height, so they follow its laid-out
        // size at the moment of the call.
        int height = container.getHeight();
        int width = container.getWidth();
        switch (container.getChildCount()) {
            case 1:
                // Counts of 0 or more than 8 fall through to the default case and leave every
                // child's params unchanged.
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                container.getChildAt(0).setLayoutParams(params1);
                break;
            case 2:
                params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
                container.getChildAt(0).setLayoutParams(params1);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
                params2.topMargin = height / 2;
                container.getChildAt(1).setLayoutParams(params2);

                break;
            case 3:
                // Example: height 1200 and width 720 give child 0 the full width and 480 px of
                // height (1200/5*2); children 1 and 2 are 360 x 720 side by side, starting at 480.
                RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 5 * 2);
                container.getChildAt(0).setLayoutParams(params0);
                params1 = new RelativeLayout.LayoutParams(width / 2, height - height / 5 * 2);
                params1.topMargin = height / 5 * 2;
                container.getChildAt(1).setLayoutParams(params1);
                params2 = new RelativeLayout.LayoutParams(width / 2, height - height / 5 * 2);
                params2.topMargin = height / 5 * 2;
                params2.leftMargin = width / 2;
                container.getChildAt(2).setLayoutParams(params2);
                break;
            case 4:
                params0 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                container.getChildAt(0).setLayoutParams(params0);
                params1 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                params1.leftMargin = width / 2;
                container.getChildAt(1).setLayoutParams(params1);
                params2 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                params2.topMargin = height / 2;
                container.getChildAt(2).setLayoutParams(params2);

                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                params3.topMargin = height / 2;
                params3.leftMargin = width / 2;
                container.getChildAt(3).setLayoutParams(params3);
                break;
            case 5:
                params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 5 * 2);
                container.getChildAt(0).setLayoutParams(params0);
                // Example for height 1000: the top row takes 400; the remaining 600 is split into
                // two rows of 300, starting at 400 and 700.
                params1 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params1.topMargin = height / 5 * 2;
                container.getChildAt(1).setLayoutParams(params1);
                params2 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params2.topMargin = height / 5 * 2;
                params2.leftMargin = width / 2;
                container.getChildAt(2).setLayoutParams(params2);

                params3 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params3.topMargin = (height - height / 5 * 2) / 2 + height / 5 * 2;
                container.getChildAt(3).setLayoutParams(params3);
                RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params4.topMargin = (height - height / 5 * 2) / 2 + height / 5 * 2;
                params4.leftMargin = width / 2;
                container.getChildAt(4).setLayoutParams(params4);
                break;
            case 6:
                params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 3);
                container.getChildAt(0).setLayoutParams(params0);
                params1 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params1.leftMargin = width / 2;
                container.getChildAt(1).setLayoutParams(params1);
                params2 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params2.topMargin = height / 3;
                container.getChildAt(2).setLayoutParams(params2);

                params3 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params3.leftMargin = width / 2;
                params3.topMargin = height / 3;
                container.getChildAt(3).setLayoutParams(params3);
                params4 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params4.topMargin = height / 3 * 2;
                container.getChildAt(4).setLayoutParams(params4);

                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params5.topMargin = height / 3 * 2;
                params5.leftMargin = width / 2;
                container.getChildAt(5).setLayoutParams(params5);
                break;
            case 7:
                params0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 8 * 3);
                container.getChildAt(0).setLayoutParams(params0);
                // Example for height 800: the top row takes 300 (800/8*3); each of the three rows
                // below is 800/8*5/3 = 166 px, starting at 300, 466 and 632, and integer division
                // leaves 2 px unused at the bottom.
                params1 = new RelativeLayout.LayoutParams(width / 2, height / 8 * 5 / 3);
                params1.topMargin = height / 8 * 3;
                container.getChildAt(1).setLayoutParams(params1);
                params2 = new RelativeLayout.LayoutParams(width / 2, height / 8 * 5 / 3);
                params2.topMargin = height / 8 * 3;
                params2.leftMargin = width / 2;
                container.getChildAt(2).setLayoutParams(params2);

                params3 = new RelativeLayout.LayoutParams(width / 2, height / 8 * 5 / 3);
                params3.topMargin = height / 8 * 3 + height / 8 * 5 / 3;
                container.getChildAt(3).setLayoutParams(params3);
                params4 = new RelativeLayout.LayoutParams(width / 2, height / 8 * 5 / 3);
                params4.topMargin = height / 8 * 3 + height / 8 * 5 / 3;
                params4.leftMargin = width / 2;
                container.getChildAt(4).setLayoutParams(params4);

                params5 = new RelativeLayout.LayoutParams(width / 2, height / 8 * 5 / 3);
                params5.topMargin = height / 8 * 3 + height / 8 * 5 / 3 * 2;
                container.getChildAt(5).setLayoutParams(params5);
                RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width / 2, height / 8 * 5 / 3);
                params6.topMargin = height / 8 * 3 + height / 8 * 5 / 3 * 2;
                params6.leftMargin = width / 2;
                container.getChildAt(6).setLayoutParams(params6);
                break;
            case 8:
                // Eight views fill a 2 x 4 grid of half-width, quarter-height cells in row order.
                params0 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                container.getChildAt(0).setLayoutParams(params0);
                params1 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params1.leftMargin = width / 2;
                container.getChildAt(1).setLayoutParams(params1);
                params2 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params2.topMargin = height / 4;
                container.getChildAt(2).setLayoutParams(params2);

                params3 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params3.topMargin = height / 4;
                params3.leftMargin = width / 2;
                container.getChildAt(3).setLayoutParams(params3);
                params4 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params4.topMargin = height / 2;
                container.getChildAt(4).setLayoutParams(params4);

                params5 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params5.topMargin = height / 2;
                params5.leftMargin = width / 2;
                container.getChildAt(5).setLayoutParams(params5);
                params6 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params6.topMargin = height / 4 * 3;
                container.getChildAt(6).setLayoutParams(params6);
                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params7.topMargin = height / 4 * 3;
                params7.leftMargin = width / 2;
                container.getChildAt(7).setLayoutParams(params7);
                break;
            default:
                break;
        }
    }

    // computes the mix layout of the video streams; the music stream gets a 1x1 area at the end
    private void setSize(List<ZegoMixStreamInfo> mMixStreamInfos) {
        // Coordinates are in the encode resolution from the shared AV config, not in screen
        // pixels.
        ZegoAvConfig zegoAvConfig = ZegoApiManager.getInstance().getZegoAvConfig();
        int width = zegoAvConfig.getVideoEncodeResolutionWidth();
        int height = zegoAvConfig.getVideoEncodeResolutionHeight();
        List<ZegoMixStreamInfo> videoInfos = new ArrayList<>();
        ZegoMixStreamInfo musicStream = null;
        // Entries without "bgm" in the ID are video; if several "bgm" entries exist, only the last
        // one seen is kept, because the rebuild below adds just that one.
        for (int i = 0; i < mMixStreamInfos.size(); i++) {
            if (!mMixStreamInfos.get(i).streamID.contains("bgm")) {
                videoInfos.add(mMixStreamInfos.get(i));
            } else {
                musicStream = mMixStreamInfos.get(i);
            }
        }
        switch (videoInfos.size()) {
            case 1:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height;
                break;
            case 2:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height / 2;
                videoInfos.get(1).left = 0;
                videoInfos.get(1).right = width;
                videoInfos.get(1).top = height / 2;
                videoInfos.get(1).bottom = height;
                break;
            case 3:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width;
                videoInfos.get(0).top = 0;
                // Example with an encode size of 360 x 640 and three videos: entry 0 covers 0..360
                // x 0..256 (640/5*2), and entries 1 and 2 cover 0..180 and 180..360 across
                // 256..640.
                videoInfos.get(0).bottom = height / 5 * 2;
                videoInfos.get(1).left = 0;
                videoInfos.get(1).right = width / 2;
                videoInfos.get(1).top = height / 5 * 2;
                videoInfos.get(1).bottom = height;
                videoInfos.get(2).left = width / 2;
                videoInfos.get(2).right = width;
                videoInfos.get(2).top = height / 5 * 2;
                videoInfos.get(2).bottom = height;
                break;
            case 4:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width / 2;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height / 2;
                videoInfos.get(1).left = width / 2;
                videoInfos.get(1).right = width;
                videoInfos.get(1).top = 0;
                videoInfos.get(1).bottom = height / 2;
                videoInfos.get(2).left = 0;
                videoInfos.get(2).right = width / 2;
                videoInfos.get(2).top = height / 2;
                videoInfos.get(2).bottom = height;
                videoInfos.get(3).left = width / 2;
                videoInfos.get(3).right = width;
                videoInfos.get(3).top = height / 2;
                videoInfos.get(3).bottom = height;
                break;
            case 5:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height / 5 * 2;
                videoInfos.get(1).left = 0;
                videoInfos.get(1).right = width / 2;
                videoInfos.get(1).top = height / 5 * 2;
                // Rows 1 and 2 end halfway through the lower area: with height 1000, 400 + 600/2 =
                // 700, where rows 3 and 4 begin.
                videoInfos.get(1).bottom = height / 5 * 2 + (height - height / 5 * 2) / 2;
                videoInfos.get(2).left = width / 2;
                videoInfos.get(2).right = width;
                videoInfos.get(2).top = height / 5 * 2;
                videoInfos.get(2).bottom = height / 5 * 2 + (height - height / 5 * 2) / 2;
                videoInfos.get(3).left = 0;
                videoInfos.get(3).right = width / 2;
                videoInfos.get(3).top = (height - height / 5 * 2) / 2 + height / 5 * 2;
                videoInfos.get(3).bottom = height;
                videoInfos.get(4).left = width / 2;
                videoInfos.get(4).right = width;
                videoInfos.get(4).top = (height - height / 5 * 2) / 2 + height / 5 * 2;
                videoInfos.get(4).bottom = height;
                break;
            case 6:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width / 2;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height / 3;
                videoInfos.get(1).left = width / 2;
                videoInfos.get(1).right = width;
                videoInfos.get(1).top = 0;
                videoInfos.get(1).bottom = height / 3;
                videoInfos.get(2).left = 0;
                videoInfos.get(2).right = width / 2;
                videoInfos.get(2).top = height / 3;
                videoInfos.get(2).bottom = height / 3 * 2;

                videoInfos.get(3).left = width / 2;
                videoInfos.get(3).right = width;
                videoInfos.get(3).top = height / 3;
                videoInfos.get(3).bottom = height / 3 * 2;
                videoInfos.get(4).left = 0;
                videoInfos.get(4).right = width / 2;
                videoInfos.get(4).top = height / 3 * 2;
                videoInfos.get(4).bottom = height;
                videoInfos.get(5).left = width / 2;
                videoInfos.get(5).right = width;
                videoInfos.get(5).top = height / 3 * 2;
                videoInfos.get(5).bottom = height;
                break;
            case 7:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height / 8 * 3;
                videoInfos.get(1).left = 0;
                videoInfos.get(1).right = width / 2;
                videoInfos.get(1).top = height / 8 * 3;
                // Example for height 640: the top covers 0..240, and each lower row is 640/8*5/3 =
                // 133 tall, so rows span 240..373 and 373..506, and the last row stretches to 640.
                videoInfos.get(1).bottom = height / 8 * 3 + height / 8 * 5 / 3;
                videoInfos.get(2).left = width / 2;
                videoInfos.get(2).right = width;
                videoInfos.get(2).top = height / 8 * 3;
                videoInfos.get(2).bottom = height / 8 * 3 + height / 8 * 5 / 3;
                videoInfos.get(3).left = 0;
                videoInfos.get(3).right = width / 2;
                videoInfos.get(3).top = height / 8 * 3 + height / 8 * 5 / 3;
                videoInfos.get(3).bottom = height / 8 * 3 + height / 8 * 5 / 3 * 2;

                videoInfos.get(4).left = width / 2;
                videoInfos.get(4).right = width;
                videoInfos.get(4).top = height / 8 * 3 + height / 8 * 5 / 3;
                videoInfos.get(4).bottom = height / 8 * 3 + height / 8 * 5 / 3 * 2;
                videoInfos.get(5).left = 0;
                videoInfos.get(5).right = width / 2;
                videoInfos.get(5).top = height / 8 * 3 + height / 8 * 5 / 3 * 2;
                videoInfos.get(5).bottom = height;
                videoInfos.get(6).left = width / 2;
                videoInfos.get(6).right = width;
                videoInfos.get(6).top = height / 8 * 3 + height / 8 * 5 / 3 * 2;
                videoInfos.get(6).bottom = height;
                break;
            case 8:
                videoInfos.get(0).left = 0;
                videoInfos.get(0).right = width / 2;
                videoInfos.get(0).top = 0;
                videoInfos.get(0).bottom = height / 4;
                videoInfos.get(1).left = width / 2;
                videoInfos.get(1).right = width;
                videoInfos.get(1).top = 0;
                videoInfos.get(1).bottom = height / 4;
                videoInfos.get(2).left = 0;
                videoInfos.get(2).right = width / 2;
                videoInfos.get(2).top = height / 4;
                videoInfos.get(2).bottom = height / 2;

                videoInfos.get(3).left = width / 2;
                videoInfos.get(3).right = width;
                videoInfos.get(3).top = height / 4;
                videoInfos.get(3).bottom = height / 2;
                videoInfos.get(4).left = 0;
                videoInfos.get(4).right = width / 2;
                videoInfos.get(4).top = height / 2;
                videoInfos.get(4).bottom = height / 4 * 3;
                videoInfos.get(5).left = width / 2;
                videoInfos.get(5).right = width;
                videoInfos.get(5).top = height / 2;
                videoInfos.get(5).bottom = height / 4 * 3;
                videoInfos.get(6).left = 0;
                videoInfos.get(6).right = width / 2;
                videoInfos.get(6).top = height / 4 * 3;
                videoInfos.get(6).bottom = height;
                videoInfos.get(7).left = width / 2;
                videoInfos.get(7).right = width;
                videoInfos.get(7).top = height / 4 * 3;
                videoInfos.get(7).bottom = height;
                break;
            // Zero or more than eight video inputs keep whatever rectangles they already had.
            default:
                break;
        }
        // The parameter refers to the same list as the field at both call sites, so this clear and
        // refill reorders the field itself: videos in their original order, then the music entry,
        // whose 1 x 1 rectangle keeps it in the mix with almost no area.
        mMixStreamInfos.clear();
        mMixStreamInfos.addAll(videoInfos);
        if (musicStream != null) {
            musicStream.left = 0;
            musicStream.top = 0;
            musicStream.right = 1;
            musicStream.bottom = 1;
            mMixStreamInfos.add(musicStream);
        }
    }

    /**
     * Sets up the mix configuration, makes the own LiveView the first child, previews into its
     * TextureView, then starts publishing with the title and the flag set just before; the publish
     * result arrives in onPublishStateUpdate.
     */
    private void handleLoginRoomSuccess(ZegoStreamInfo[] zegoStreamInfos) {
        initPublishConfigs();
        map.put(mPublishStreamID, new LiveView(this, "" + SPManager.getUserId(this), groupInfo.getGroupId(), true));
        container.addView(map.get(mPublishStreamID));
        mZegoLiveRoom.setPreviewView(map.get(mPublishStreamID).getTextureView());
        mZegoLiveRoom.startPreview();
        mZegoLiveRoom.startPublishing(mPublishStreamID, mPublishTitle, mPublishFlag);
        mZegoLiveRoom.setPreviewViewMode(1);
        loadIv.setVisibility(View.GONE);
    }

    /**
     * Returns up to two URLs, the first entry of "hlsList" and then the first of "rtmpList"; a
     * null map or a missing or empty array adds nothing, so the list can have 0, 1 or 2 items.
     */
    protected List<String> getShareUrlList(HashMap<String, Object> info) {
        List<String> listUrls = new ArrayList<>();

        if (null != info) {
            String[] hlsList = (String[]) info.get("hlsList");
            if (null != hlsList && hlsList.length > 0) {
                listUrls.add(hlsList[0]);
            }
            String[] rtmpList = (String[]) info.get("rtmpList");
            if (null != rtmpList && rtmpList.length > 0) {
                listUrls.add(rtmpList[0]);
            }
        }

        return listUrls;
    }

    /**
     * Example: publish stream "s1" gives mix ID "mix-s1"; the mix width and height come from the
     * capture resolution of the shared AV config.
     */
    protected void initPublishConfigs() {
        mPublishFlag = 2;
        mMixStreamID = "mix-" + mPublishStreamID;
        Map<String, Object> mixStreamConfig = new HashMap<>();
        mixStreamConfig.put("mixStreamID", mMixStreamID);
        mixStreamConfig.put("mixStreamWidth", ZegoApiManager.getInstance().getZegoAvConfig().getVideoCaptureResolutionWidth());
        mixStreamConfig.put("mixStreamHeight", ZegoApiManager.getInstance().getZegoAvConfig().getVideoCaptureResolutionHeight());

        mZegoLiveRoom.setMixStreamConfig(mixStreamConfig);
    }

    @OnClick(R.id.btn_back)
    public void out() {
        // Asks for confirmation first; "No" only closes the dialog, and "Yes" tears down and
        // finishes.
        AlertDialog dialog = new AlertDialog.Builder(AnchorActivity.this)
                .setMessage(getString(R.string.do_you_really_want_to_leave))
                .setTitle(getString(R.string.hint))
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving through this dialog tears down here while publishing.
                        // Otherwise onDestroy sends the quit and logs out.
                        if (mIsPublishing) {
                            // Status 2 is sent to the IM server before the streams stop, in the
                            // same order as in onDestroy.
                            IMCloudManager.applyLiveAnchor(groupInfo.getGroupId(), mPublishStreamID, 2);
                            stopAllStream();
                            mZegoLiveRoom.stopPreview();
                            mZegoLiveRoom.stopPublishing();
                            mZegoLiveRoom.setPreviewView(null);
                            mZegoLiveRoom.setZegoLivePublisherCallback(null);
                            mZegoLiveRoom.setZegoLivePlayerCallback(null);
                            mZegoLiveRoom.setZegoRoomCallback(null);
                            mZegoLiveRoom.logoutRoom();
                        }
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Back goes through the confirmation dialog instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        out();
    }

    /**
     * Stops playback for every key whose view is not null; the own publish stream ID is in the map
     * too, so it is passed to stopPlayingStream as well.
     */
    private void stopAllStream() {
        Iterator<Map.Entry<String, LiveView>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LiveView> next = iterator.next();
            if (next.getValue() != null) {
                mZegoLiveRoom.stopPlayingStream(next.getKey());
            }
        }
    }

    /**
     * A publishing anchor reports status 2 and stops its streams, preview and publish; otherwise a
     * quit sync is sent. In both cases the SDK callbacks are cleared and the room is left, the
     * lyric ticker stops, and END is sent if this anchor's song is still on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsPublishing) {
            IMCloudManager.applyLiveAnchor(groupInfo.getGroupId(), mPublishStreamID, 2);
            stopAllStream();
            mZegoLiveRoom.stopPreview();
            mZegoLiveRoom.stopPublishing();
            mZegoLiveRoom.setPreviewView(null);
        } else {
            IMCloudManager.sendSyncLive(groupInfo.getGroupId(), IMCommandTypes.MBIMLiveWatchStatusSyncType.STATUS_SYNC_QUIT);
        }
        mZegoLiveRoom.setZegoLivePublisherCallback(null);
        mZegoLiveRoom.setZegoLivePlayerCallback(null);
        mZegoLiveRoom.setZegoRoomCallback(null);
        mZegoLiveRoom.logoutRoom();
        if (scrollThread != null) {
            scrollThread.shutdown();
            scrollThread = null;
        }
        if (endLl.getVisibility() == View.VISIBLE && singEvent != null) {
            IMCloudManager.syncLiveSongStatus(groupInfo.getGroupId(),
                    singEvent.id, IMCommandTypes.MBIMLiveRequestSongStatus.END);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the camera state that onStop saved, or true on the first resume.
        mZegoLiveRoom.enableCamera(cameraStatus);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the camera state from ZegoApiManager before turning the camera off, so onResume
        // can put it back.
        cameraStatus = ZegoApiManager.getInstance().getCameraStatus();
        mZegoLiveRoom.enableCamera(false);
    }

    /**
     * The same confirmation flow as the back key.
     */
    @OnClick(R.id.xiamailinearlayout)
    public void clickXiaMaiLinearLayout() {
        out();
    }


    /**
     * Pushes for other groups are ignored; the like count goes to the first LiveView whose user ID
     * equals the liking user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverDianZanPush(IMLive.MBIMLiveLikePush liveLikePush) {
        if (liveLikePush != null && liveLikePush.getGroupId() == groupInfo.getGroupId()) {
            for (int i = 0; i < container.getChildCount(); i++) {
                LiveView childAt = (LiveView) container.getChildAt(i);
                if (Long.valueOf(childAt.getUserId()) == liveLikePush.getLikeUserId()) {
                    childAt.setDianZanCount(liveLikePush.getLikeNum());
                    break;
                }
            }
        }
    }

    /**
     * Only the first entry of the like list is applied, giving that user's view its count and its
     * liked image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getInitLikeNum(IMLive.MBIMLiveLikeNumGetResp event) {
        if (event != null && event.getResultCode() == 0) {
            for (int i = 0; i < container.getChildCount(); i++) {
                LiveView childAt = (LiveView) container.getChildAt(i);
                if (Long.valueOf(childAt.getUserId()) == event.getLikeList(0).getUserId()) {
                    childAt.setDianZanCount(event.getLikeList(0).getLikeNum());
                    childAt.setDianZanImg(event.getLikeList(0).getIsLiked());
                    break;
                }
            }
        }
    }

    /**
     * Only a fully empty field is skipped; whitespace-only text is still sent.
     */
    public void sendDanmu() {
        if (!TextUtils.isEmpty(danmuEt.getText().toString())) {
            sendDanMuText();
        }
    }

    /**
     * Sends to the group through IM, shows the text locally at once, scrolls to it, then clears
     * the field.
     */
    private void sendDanMuText() {
        IMCloudManager.sendDanmu(groupInfo.getGroupId(), danmuEt.getText().toString());
        danmuList.add(danmuEt.getText().toString());
        adapter.notifyItemInserted(danmuList.size() - 1);
        recyclerView.scrollToPosition(danmuList.size() - 1);
        danmuEt.setText("");
    }

    /**
     * Pushed danmaku is logged and appended the same way as a local send.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverDanMuPush(IMLive.MBIMPduLiveDanmakuPush event) {
        Logger.e(event.getContent());
        danmuList.add(event.getContent());
        adapter.notifyItemInserted(danmuList.size() - 1);
        recyclerView.scrollToPosition(danmuList.size() - 1);
    }

    /**
     * Moves the input bar and the danmaku list up by event.transY together, so both stay above the
     * keyboard.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveUp(MoveUp event) {
        danmuRl.setTranslationY(-event.transY);
        recyclerView.setTranslationY(-event.transY);
        imeOpen = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveDown(MoveDown event) {
        danmuRl.setTranslationY(0);
        recyclerView.setTranslationY(0);
        imeOpen = false;
    }

    /**
     * Tracks the keyboard state reported by MoveUp and MoveDown.
     */
    boolean imeOpen = false;

    @OnClick(R.id.send_danmuButton)
    public void clickDanmuBtn() {
        danmuRl.setVisibility(View.VISIBLE);
        danmuEt.requestFocus();
        InputMethodUtils.openIME(danmuEt);
    }

    /**
     * Returns false, so the touch still reaches the container's normal handling after the input
     * bar hides.
     */
    @OnTouch(R.id.container)
    public boolean touchEvent(View v, MotionEvent event) {
        danmuRl.setVisibility(View.INVISIBLE);
        InputMethodUtils.closeIME(danmuEt);
        return false;
    }

    @OnClick(R.id.songRl)
    public void goToSongActivity() {
        // The song list page receives the group ID under "groupId".
        Bundle bundle = new Bundle();
        bundle.putLong("groupId", groupInfo.getGroupId());
        PageJump.startActivityWithData(this, SongListActivity.class, bundle);
    }

    /**
     * The latest song event, local or pushed; lyric display and the END syncs in clickEndLrc and
     * onDestroy read it.
     */
    SingEvent singEvent;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void singing(SingEvent event) {
        // A non-push event is this anchor's own request: the end button shows, isStart is set, and
        // START goes to IM, whose reply comes to requestSongSuccess. Push events, such as the one
        // reciverSongPush posts when there is no lyric URL, show the lyrics directly.
        if (!event.isPush) {
            singEvent = event;
            endLl.setVisibility(View.VISIBLE);
            isStart = true;
            IMCloudManager.syncLiveSongStatus(groupInfo.getGroupId(),
                    event.id, IMCommandTypes.MBIMLiveRequestSongStatus.START);
        } else {
            singEvent = event;
            endLl.setVisibility(View.INVISIBLE);
            showLrcAndScroll(singEvent);
        }
    }

    private void showLrcAndScroll(SingEvent event) {
        lrcLl.setVisibility(View.VISIBLE);
        // With a path, the file is parsed as UTF-8 and the ticker starts; without one, a two-line
        // placeholder of "name-artist" and a no-lyrics line is shown, with no scrolling.
        if (!TextUtils.isEmpty(event.path)) {
            Lyric lyric = LyricUtils.parseLyric(new File(event.path), "UTF-8");
            lrcList = lyric.sentenceList;
            lrcAdapter.setNewData(lyric.sentenceList);
            scrollLrc();
        } else {
            List<Lyric.Sentence> list = new ArrayList<>();
            list.add(new Lyric.Sentence(event.name + "-" + event.artist, 0L));
            list.add(new Lyric.Sentence("无歌词", 0L));
            lrcList = list;
            lrcAdapter.setNewData(list);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestSongSuccess(IMLive.MBIMLiveRequestSongStatusSyncResp event) {
        // Acts only on success while this anchor's own request is pending; the stream plays into a
        // new, unattached View, and its play success then runs onPlayStateUpdate.
        if (event.getResultCode() == 0 && isStart) {
            musicStream = event.getStreamId();
            mZegoLiveRoom.startPlayingStream(event.getStreamId(), new View(this));
        }
    }

    /**
     * ID of the song stream now playing, "" when none; stopMusicStream resets it.
     */
    String musicStream = "";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverSongPush(IMLive.MBIMLiveRequestSongStatusPush event) {
        // START plays the song stream, clears isStart so a later requestSongSuccess does not play
        // it again, locks the sing button, and either downloads the lyrics or posts a push
        // SingEvent with an empty path before showing the popup.
        if (event.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.START) {
            musicStream = event.getStreamId();
            mZegoLiveRoom.startPlayingStream(event.getStreamId(), new View(this));
            isStart = false;
            singRl.setClickable(false);
            if (!TextUtils.isEmpty(event.getLrcUrl())) {
                DownLoadManager.downLoadFile(event.getSongName(), event.getSongArtist(), event.getLrcUrl(),
                        event.getSongId(), true);
            } else {
                EventBus.getDefault().post(new SingEvent("", event.getSongName(), event.getSongArtist(), event.getLrcUrl(), event.getSongId(), true));
            }
            showPopWindow();
        } else if (event.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.END) {
            stopMusicStream();
            musicStream = "";
            isStart = false;
            singRl.setClickable(true);
            lrcLl.setVisibility(View.GONE);
            dismissPopWindow();
        }
    }

    /**
     * Single-thread scheduler for the lyric ticker; scrollLrc, clickEndLrc and onDestroy shut it
     * down and null it.
     */
    private ScheduledExecutorService scrollThread;
    /**
     * Created during field initialisation on the main thread, so its messages are handled on the
     * main looper.
     */
    ScrollHandler scrollHandler = new ScrollHandler(this);

    // every 200 ms finds the lyric line for the elapsed time and posts it to the handler
    private void scrollLrc() {
        // Any earlier ticker is shut down first, so one song has only one ticker.
        if (scrollThread != null) {
            scrollThread.shutdown();
            scrollThread = null;
        }
        // Elapsed time counts from the moment the lyrics are shown.
        long startTime = System.currentTimeMillis();
        scrollThread = Executors.newSingleThreadScheduledExecutor();
        scrollThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long realTime = System.currentTimeMillis() - startTime;
                for (int i = 0; i < lrcList.size(); i++) {
                    if (i != lrcList.size() - 1) {
                        // The 20 ms lead selects a line slightly early. Example: lines at 0, 3000
                        // and 6000 ms; at 2985 ms, 2985 + 20 = 3005 falls in [3000, 6000), so
                        // index 1 is posted and the loop returns.
                        if (realTime + 20 >= lrcList.get(i).fromTime && (realTime + 20) < lrcList.get(i + 1).fromTime) {
                            Message message = scrollHandler.obtainMessage();
                            message.what = MSG_SCROLL;
                            message.arg1 = i;
                            scrollHandler.sendMessage(message);
                            return;
                        }
                    } else {
                        // Once the last line's time has passed, its index is posted on every tick;
                        // before the first line's time nothing is posted.
                        if ((realTime + 20) >= lrcList.get(i).fromTime) {
                            Message message = scrollHandler.obtainMessage();
                            message.what = MSG_SCROLL;
                            message.arg1 = i;
                            scrollHandler.sendMessage(message);
                        }
                    }
                }
            }
        }, 0, 200, TimeUnit.MILLISECONDS);
    }

    @OnClick(R.id.end_singBtn)
    public void clickEndLrc() {
        lrcLl.setVisibility(View.GONE);
        if (scrollThread != null) {
            scrollThread.shutdown();
            scrollThread = null;
        }
        stopMusicStream();
        isStart = false;
        IMCloudManager.syncLiveSongStatus(groupInfo.getGroupId(),
                singEvent.id, IMCommandTypes.MBIMLiveRequestSongStatus.END);
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * once the activity is collected, messages are skipped.
     */
    static class ScrollHandler extends Handler {

        WeakReference<AnchorActivity> weakReference;

        public ScrollHandler(AnchorActivity anchorActivity) {
            weakReference = new WeakReference<>(anchorActivity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            AnchorActivity anchorActivity = weakReference.get();
            if (anchorActivity != null) {
                switch (msg.what) {
                    case MSG_SCROLL:
                        // Scrolls one line past the current one, or to it when it is the last, so
                        // the next line is on screen; setIndex marks the current line. Example:
                        // index 3 of 10 scrolls to 4, and index 9 scrolls to 9.
                        anchorActivity.lrcRecyclerView.scrollToPosition(msg.arg1 == anchorActivity.lrcList.size() - 1 ? msg.arg1 : msg.arg1 + 1);
                        anchorActivity.lrcAdapter.setIndex(msg.arg1);
                        break;
                }
            }
            // Handling in dispatchMessage runs first; super then continues the normal dispatch.
            super.dispatchMessage(msg);
        }
    }

    /**
     * musicStream is "" until a song stream is set, and again after each stop.
     */
    private void stopMusicStream() {
        // Stops playback, and only a "bgm" stream is removed from the mix, through a single
        // made-up stream info.
        mZegoLiveRoom.stopPlayingStream(musicStream);
        if (musicStream.contains("bgm")) {
            ZegoStreamInfo info = new ZegoStreamInfo();
            info.streamID = musicStream;
            ZegoStreamInfo[] infos = {info};
            handleStreamDeleted(infos);
        }
        musicStream = "";
    }

    /**
     * Created once on first use and reused for later songs.
     */
    PopupWindow popupWindow;

    private void showPopWindow() {
        if (popupWindow == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_popwindow_sing, null);
            // measure(0, 0) gives the content a measured height before the popup has been shown,
            // which the offset below needs.
            view.measure(0, 0);
            popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        singIv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The negative offset lifts the popup from below singIv to above it. Example:
                    // a 100 px icon and a 60 px popup give a y offset of -160, so the popup's
                    // bottom meets the icon's top. It shows after a one-second delay and only on
                    // API 19 and later.
                    popupWindow.showAsDropDown(singIv, 0, -(singIv.getHeight() + popupWindow.getContentView().getMeasuredHeight()));
                }
            }
        }, 1000);
    }

    private void dismissPopWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Fetched lazily on the first record click; it builds the capture intent and the
     * MediaProjection.
     */
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Not null from the start of a recording until the AAC mix succeeds; recodeScreen uses it to
     * choose between stopping and starting.
     */
    private ScreenRecorder mRecorder;

    @OnClick(R.id.iv_record)
    public void clickRecord() {
        // Recording needs MediaProjection, so below API 21 only a toast is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaProjectionManager == null) {
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            AnchorActivityPermissionsDispatcher.recodeScreenWithCheck(this);
        } else {
            ToastUtils.showShortToast("录屏功能仅支持手机系统大于5.0!");
        }
    }

    /**
     * The .mp4 of the current recording; the audio file names are derived from it, and the final
     * mix reads it.
     */
    private File screenFile;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO})
    void recodeScreen() {
        // A second click while recording stops early: the 10-second timer is cancelled, video and
        // audio stop, and the PCM goes to WAV and then AAC, with the mix finished in callback.
        if (mRecorder != null) {
            handler.removeCallbacks(runnable);
            mRecorder.quit();
            stopRecordAudio();
            ToastUtils.showShortToast("录屏已经结束");
            Log.e("ss", "" + file.getPath());
            // Example: "record-720x1280-1700.pcm" becomes "record-720x1280-1700.wav"; the PCM file
            // is deleted once the WAV is written.
            String targetPath = file.getPath().replace(".pcm", ".wav");
            startPcmToWav(file.getPath(), targetPath);
            file.delete();
            AndroidAudioConverter.with(BaseApplication.getContext())
                    .setFile(new File(targetPath))
                    .setFormat(AudioFormat.AAC)
                    .setCallback(callback)
                    .convert();
        } else {
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_CODE);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            MediaProjection mediaProjection =
                    mMediaProjectionManager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                Log.e("@@", "media projection is null");
                return;
            }
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ToastUtils.showShortToast("已经开始录屏");
            int mWidth = metrics.widthPixels;
            int mHeight = metrics.heightPixels;
            // Example name: "record-720x1280-<current ms>.mp4" in the external storage root, from
            // the screen size in pixels.
            screenFile = new File(Environment.getExternalStorageDirectory(),
                    "record-" + mWidth + "x" + mHeight + "-" + System.currentTimeMillis() + ".mp4");
            // 6,000,000 bits per second, that is 6 Mbit/s.
            final int bitrate = 6000000;
            mRecorder = new ScreenRecorder(mWidth, mHeight, bitrate, 1, mediaProjection, screenFile.getAbsolutePath());

            // Audio goes to the same base name with .pcm and starts before the video recorder
            // does.
            recordAudio(screenFile.getPath().replace(".mp4", ".pcm"));

            mRecorder.start();
            // recording stops on its own after 10 seconds
            handler.postDelayed(runnable, 10 * 1000);
        }
    }

    /**
     * Main-thread handler that runs the timed stop.
     */
    Handler handler = new Handler();
    /**
     * Same stop sequence as the manual stop in recodeScreen; exceptions are logged instead of
     * thrown, and the runnable removes any further queued copy of itself.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (mRecorder != null) {
                    mRecorder.quit();
                    stopRecordAudio();
                    ToastUtils.showShortToast("录屏已经结束");
                    Log.e("ss", "" + file.getPath());
                    String targetPath = file.getPath().replace(".pcm", ".wav");
                    startPcmToWav(file.getPath(), targetPath);
                    file.delete();
                    AndroidAudioConverter.with(BaseApplication.getContext())
                            .setFile(new File(targetPath))
                            .setFormat(AudioFormat.AAC)
                            .setCallback(callback)
                            .convert();
                }
                handler.removeCallbacks(runnable);
            } catch (Exception e) {
                Log.e("timer error", e.getMessage());
            }
        }
    };
    /**
     * PCM file of the current recording, set by recordAudio and read by both stop paths.
     */
    File file = null;
    /**
     * Buffered writer over file; stopRecordAudio closes it, and the conversion success callback
     * nulls it.
     */
    BufferedOutputStream stream = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated dispatcher, which calls recodeScreen when the
        // permissions are granted.
        AnchorActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Every audio frame from the SDK callback goes into the buffered stream on the file. The
     * stream is closed by stopRecordAudio when the recording stops.
     */
    public void recordAudio(String outputFile) {
        // Audio record callbacks are enabled at 44100 Hz before the callback is registered.
        ZegoApiManager.getInstance().getZegoLiveRoom().enableSelectedAudioRecord(4, 44100);
        try {
            file = new File(outputFile);
            // FileOutputStream creates the file or empties an existing one; if that fails, the
            // error is logged and no callback is registered.
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            ZegoApiManager.getInstance().getZegoLiveRoom().setZegoAudioRecordCallback(new IZegoAudioRecordCallback2() {
                @Override
                public void onAudioRecordCallback(byte[] bytes, int sampleRate, int channelCount, int bitDepth, int frameCount) {
                    try {
                        // Only the raw bytes are written; sample rate, channels and bit depth are
                        // not stored, so startPcmToWav's fixed header describes the data.
                        stream.write(bytes);
                    } catch (Exception e) {
                        Log.e("recordAudio", e.getMessage());
                    }
                }
            });
        } catch (Exception e1) {
            Log.e("audio error", e1.getMessage());
        }
    }

    // ends the SDK's audio frames and closes the stream, so the PCM file holds them all before it is read
    private void stopRecordAudio() {
        ZegoApiManager.getInstance().getZegoLiveRoom().enableSelectedAudioRecord(0, 44100);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("audio file", e.getMessage());
            }
        }
    }

    IConvertCallback callback = new IConvertCallback() {
        // Mixes the AAC into the video, clears mRecorder so the next click starts a new recording,
        // deletes the intermediate WAV and AAC, and asks the media scanner to index the result.
        @Override
        public void onSuccess(File convertedFile) {
            Log.i("audio file", convertedFile.getAbsolutePath());
            String filePath = mRecorder.mix(convertedFile.getAbsolutePath(), screenFile.getAbsolutePath());
            mRecorder = null;
            // Example: "x.aac" gives "x.wav", the intermediate written by startPcmToWav.
            new File(convertedFile.getPath().replace(".aac", ".wav")).delete();
            new File(convertedFile.getPath()).delete();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e("audio file", e.getMessage());
                }
                stream = null;
            }
            // API 19 and later scan the single file; older versions send the media-mounted
            // broadcast with a file URI.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(filePath));
                intent.setData(uri);
                sendBroadcast(intent);

            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + filePath));
                sendBroadcast(intent);
            }
        }

        @Override
        public void onFailure(Exception error) {
            Log.e("audio file", error.getMessage());
            error.printStackTrace();

        }
    };

    // wraps the raw 16 bit mono 44.1 kHz PCM data in a WAV header
    private void startPcmToWav(String src, String target) {
        // Two passes over the PCM: the first only counts bytes for the header sizes, the second
        // copies them after the header.
        File file = new File(src);

        if (file != null) {

            try {
                FileInputStream inputStream = new FileInputStream(file);

                byte[] buf = new byte[1024 * 100];
                int size = inputStream.read(buf);
                int pcmSize = 0;
                while (size != -1) {
                    pcmSize += size;
                    size = inputStream.read(buf);
                }
                inputStream.close();

                WaveHeader header = new WaveHeader();
                // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus
                // the data. Example: 10 s of 16-bit mono at 44100 Hz is 882000 bytes, so
                // fileLength is 882036, BlockAlign is 2 and AvgBytesPerSec is 88200.
                header.fileLength = pcmSize + (44 - 8);
                header.FmtHdrLeth = 16;
                header.BitsPerSample = 16;
                header.Channels = 1;
                header.FormatTag = 0x0001;
                header.SamplesPerSec = 44100;
                header.BlockAlign = (short) (header.Channels * header.BitsPerSample / 8);
                header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
                header.DataHdrLeth = pcmSize;

                byte[] h = header.getHeader();

                // Java assertions are off unless enabled, so by default this does not check
                // anything at run time.
                assert h.length == 44;

                File targetFile = new File(target);
                // A missing file is created, and FileOutputStream empties an existing one, so no
                // old data stays behind.
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }
                FileOutputStream outputStream = new FileOutputStream(targetFile);
                FileInputStream inputStream1 = new FileInputStream(file);
                byte[] buffer = new byte[1024 * 100];
                int tardetSize = inputStream1.read(buffer);
                // The 44-byte header goes out first, then the PCM bytes in chunks of up to 100 KB.
                outputStream.write(h, 0, h.length);
                while (tardetSize != -1) {
                    outputStream.write(buffer, 0, tardetSize);
                    tardetSize = inputStream1.read(buffer);
                }
                outputStream.close();
            } catch (Exception e) {
                // Any I/O error is printed and the method returns, which can leave a partial WAV.
                e.printStackTrace();
            }

        }
    }

    /**
     * Login role passed to loginRoom, read from the "identity" extra.
     */
    int identity;


}
