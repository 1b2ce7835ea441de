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
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoResponseCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.AuxData;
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
import sj.im.iron.utils.MoneyFormat;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.SoftKeyInputHidUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.zego.ZegoApiManager;
import sj.im.iron.zego.adapter.DanMuAdapter;
import sj.im.iron.zego.adapter.LrcAdapter;
import sj.im.iron.zego.lrc.Lyric;
import sj.im.iron.zego.lrc.LyricUtils;
import sj.im.iron.zego.utils.ZegoRoomUtil;
import sj.im.iron.zego.widget.LiveView;
import sj.im.iron.zego.widget.MyRecyclerView;
import sj.im.iron.zego.widget.TVContainer;

/**
 * 观众端
 */

@RuntimePermissions
public class AudienceActivity extends BaseActivity {

    /**
     * Holds the video LiveViews: one tile per stream while this user is publishing, otherwise the
     * single mix-stream view. Touching it hides the danmu input row (see touchEvent).
     */
    @BindView(R.id.container) TVContainer container;
    /**
     * Holds one LiveView per stream, built with false as the last constructor argument, for like
     * counts. It is shown while only watching the mix and hidden while publishing, when the counts
     * are shown on the video tiles in container instead.
     */
    @BindView(R.id.dianZanContainer) TVContainer dianZanContainer;
    @BindView(R.id.ll_xiamai) LinearLayout xiamaiLl;//下麦
    @BindView(R.id.ll_end) LinearLayout endLl;//结束唱歌
    @BindView(R.id.ll_lrc) LinearLayout lrcLl;//歌词显示区域
    /**
     * Loading image; the first video-size report from the player hides it, and it is shown again
     * when the anchor stream is deleted.
     */
    @BindView(R.id.loading) ImageView loadIv;
    @BindView(R.id.et_danmu) EditText danmuEt;
    @BindView(R.id.recyclerView) MyRecyclerView recyclerView;
    @BindView(R.id.rl_line) RelativeLayout lineRl;
    @BindView(R.id.rl_danmu) RelativeLayout danmuRl;
    @BindView(R.id.recyclerView_lrc) MyRecyclerView lrcRecyclerView;
    /**
     * Anchor for the song popup: showPopWindow places the popup relative to this view's position
     * and height.
     */
    @BindView(R.id.iv_sing) ImageView singIv;
    /**
     * Made unclickable while a song is in progress (START status) and clickable again on END.
     */
    @BindView(R.id.rl_sing) RelativeLayout singRl;

    /**
     * The what value the lyric timer sends to ScrollHandler; arg1 carries the index of the lyric
     * line to highlight.
     */
    public static final int MSG_SCROLL = 1;

    /**
     * Read from the "ROOM_ID" intent extra and used only to log into the Zego room.
     */
    private String mRoomID;;
    private RESTGroup.SimpleGroupInfo groupInfo;
    /**
     * Built from the group id by ZegoRoomUtil when a co-host request is accepted; it keys this
     * user's own entries in map and dianZanMap and is skipped by stopAllStream.
     */
    private String mPublishStreamID;
    /**
     * Taken from the "mixStreamID" field of a stream's extraInfo JSON at login; played whenever
     * this user is only watching.
     */
    private String mMixStreamID;
    /**
     * Chooses between the two display modes: true means each stream plays in its own tile and the
     * user's own camera is published, false means only the mix stream plays.
     */
    boolean mIsPublishing;
    /**
     * Compared with the child count of dianZanContainer, which holds one view per stream;
     * resetLayoutParams also has layouts for at most 8 children.
     */
    private final int MAX_LINE = 8;//最大连麦人数
    ArrayList<String> danmuList = new ArrayList<>();
    /**
     * A null value means the stream is in the room but not played on its own (it is inside the
     * mix); a non-null value is the view the stream is currently playing into.
     */
    Map<String, LiveView> map = new HashMap<String, LiveView>();
    /**
     * Stream id to like-count view inside dianZanContainer; kept in step with map on every add and
     * delete.
     */
    Map<String,LiveView> dianZanMap = new HashMap<>();
    /**
     * Lyric lines now shown; replaced, not cleared, by showLrcAndScroll, and read by both the
     * timer thread and ScrollHandler.
     */
    List<Lyric.Sentence> lrcList = new ArrayList<>();
    DanMuAdapter adapter;
    LrcAdapter lrcAdapter;
    /**
     * Shared SDK instance from ZegoApiManager; the callbacks set on it in onCreate are cleared
     * again in outRoomFun so it stops calling into this activity.
     */
    ZegoLiveRoom mZegoLiveRoom = ZegoApiManager.getInstance().getZegoLiveRoom();
    /**
     * Set to the first stream returned at login; when a deleted stream matches it, the viewer
     * leaves the room and the live is treated as over.
     */
    String anchorStream;//主播的流
    /**
     * Id of the song stream being played for a co-host; set to "" once playback is stopped so
     * clickXiaMaiLl skips it.
     */
    String musicStream;//主播的歌曲录音流
    /**
     * True only after this user starts a song (a SingEvent with isPush false) and until
     * clickEndLrc; it gates the two song-status response handlers.
     */
    boolean isStart;
    /**
     * Single-thread scheduler polling lyric times; each scrollLrc shuts down the previous one
     * first, and clickEndLrc and onDestroy shut it down.
     */
    private ScheduledExecutorService scrollThread;
    @Override
    protected int getLayoutId() {
        return R.layout.layout_audience;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the live is shown, for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SoftKeyInputHidUtils.assistActivityLive(this);
        // Must run before queryNowSongState and the login callback, both of which read groupInfo
        // and mRoomID.
        getIntentData();

        initEditText();

        initLrcRecyclerView();

        initDanmuRecyclver();
        //查询歌曲状态
        queryNowSongState();
        // 2: 观众身份登录房间
        mZegoLiveRoom.loginRoom(mRoomID, 2, new IZegoLoginCompletionCallback() {
            @Override
            public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
                // errorCode 0 is success; the streams already in the room arrive with the
                // completion, so the like views and mix playback are built from them before
                // attendance is announced to the group.
                if (errorCode == 0) {
                    handleAudienceLoginRoomSuccess(zegoStreamInfos);
                    //发送消息到群 观众加入
                    sendSyncStatus(IMCommandTypes.MBIMLiveWatchStatusSyncType.STATUS_SYNC_ATTEND);
                } else {
                    ToastUtils.showShortToast("观众登录失败");
                }
            }
        });
        // Only onPublishStateUpdate does work here; the other publisher callbacks are left empty.
        mZegoLiveRoom.setZegoLivePublisherCallback(new IZegoLivePublisherCallback() {
            @Override
            public void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> streamInfo) {
                // stateCode 0 is success for this callback; the tile whose user id equals the
                // stored user id is this user's own, and it is asked to fetch its like count. Any
                // other code clears mIsPublishing.
                if (stateCode == 0) {
                    mIsPublishing = true;
                    for (int i = 0; i < container.getChildCount(); i++) {
                        LiveView childAt = (LiveView) container.getChildAt(i);
                        if (Long.valueOf(childAt.getUserId()).longValue() == SPManager.getUserId(BaseApplication.getContext())) {
                            childAt.querySelfDianZanNum();
                        }
                    }
                } else {
                    mIsPublishing = false;
                    //推流失败
                }
            }

            @Override
            public void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
            }

            @Override
            public void onPublishQualityUpdate(String streamID, ZegoStreamQuality zegoStreamQuality) {

            }

            // Returning null gives the publisher no aux data.
            @Override
            public AuxData onAuxCallback(int dataLen) {
                return null;
            }

            @Override
            public void onCaptureVideoSizeChangedTo(int width, int height) {

            }

            @Override
            public void onMixStreamConfigUpdate(int i, String s, HashMap<String, Object> hashMap) {

            }
        });
        // Of the player callbacks only onVideoSizeChangedTo acts, and only to hide the loading
        // image.
        mZegoLiveRoom.setZegoLivePlayerCallback(new IZegoLivePlayerCallback() {
            @Override
            public void onPlayStateUpdate(int stateCode, String streamID) {

            }

            @Override
            public void onPlayQualityUpdate(String streamID, ZegoStreamQuality zegoStreamQuality) {

            }

            @Override
            public void onVideoSizeChangedTo(String streamID, int width, int height) {
                // Any stream reporting a size means video is arriving, so the loading image is
                // hidden whatever the width and height.
                AudienceActivity.this.loadIv.setVisibility(View.GONE);
                if (width > height) {
                    LiveView viewLivePlay = AudienceActivity.this.map.get(streamID);
                    if (viewLivePlay != null && viewLivePlay.getWidth() < viewLivePlay.getHeight()) {
                    }
                }
            }

            @Override
            public void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
            }

            @Override
            public void onRecvEndJoinLiveCommand(String fromUserID, String fromUserName, String roomID) {
            }
        });
        // Only stream updates change state; kick-out and disconnect just show a toast.
        mZegoLiveRoom.setZegoRoomCallback(new IZegoRoomCallback() {

            @Override
            public void onKickOut(int reason, String roomID) {
                ToastUtils.showShortToast("你被请出了房间");
            }

            @Override
            public void onDisconnect(int errorCode, String roomID) {
                ToastUtils.showShortToast("onDisconnect");
            }

            @Override
            public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String s) {

            }

            @Override
            public void onStreamUpdated(int type, ZegoStreamInfo[] listStream, String roomID) {
                // Null or empty stream lists are ignored, and any type other than the two handled
                // is dropped.
                if (listStream != null && listStream.length > 0) {
                    switch (type) {
                        case 2001://流新增
                            handleStreamAdded(listStream, roomID);
                            break;
                        case 2002://流删除
                            handleStreamDeleted(listStream, roomID);
                            break;
                    }
                }
            }

            @Override
            public void onRecvCustomCommand(String s, String s1, String s2, String s3) {

            }

        });
    }

    /**
     * 查询歌曲状态
     */
    private void queryNowSongState() {
        // Needs groupInfo from getIntentData; a null groupInfo makes getGroupId throw
        // NullPointerException. Nothing is returned here; the answer, if any, comes through the
        // EventBus subscribers below.
        IMCloudManager.queryLiveSongStatus(groupInfo.getGroupId());
    }

    /**
     * 发送同步状态接口
     * @param status
     */
    private void sendSyncStatus(IMCommandTypes.MBIMLiveWatchStatusSyncType status) {
        // Sent with STATUS_SYNC_ATTEND after a successful login and with STATUS_SYNC_QUIT when
        // leaving through out.
        IMCloudManager.sendSyncLive(groupInfo.getGroupId(), status);
    }

    /**
     * 获取启动页面传过来的值
     */
    private void getIntentData() {
        // getExtras() is null when the intent has no extras, which throws here; both "ROOM_ID" and
        // "data" are expected to be present.
        mRoomID = getIntent().getExtras().getString("ROOM_ID");
        groupInfo = (RESTGroup.SimpleGroupInfo) getIntent().getExtras().getSerializable("data");
    }



    /**
     * 当房间内有流增加的时候会调用这个方法
     * @param listStream
     * @param roomID
     */
    private void handleStreamAdded(ZegoStreamInfo[] listStream, String roomID) {
        // While publishing, each new stream gets its own playing tile in container plus a like
        // view; while only watching, the stream is recorded with a null view (it is heard through
        // the mix) and gets a like view only.
        if (listStream != null && listStream.length > 0) {
            if (mIsPublishing) {
                for (ZegoStreamInfo info : listStream) {
                    LiveView view = new LiveView(this, info.userID, groupInfo.getGroupId(), true);
                    map.put(info.streamID, view);

                    container.addView(view);
                    // Re-tiles after every single add, so the layout always matches the current
                    // child count, e.g. going from 2 to 3 tiles switches to one top tile and two
                    // below.
                    resetLayoutParams(container);
                    mZegoLiveRoom.startPlayingStream(info.streamID, view.getTextureView());
                    // Like views are hidden while publishing because the tiles in container show
                    // the counts themselves.
                    dianZanContainer.setVisibility(View.GONE);
                    LiveView dianZanView = new LiveView(this, info.userID, groupInfo.getGroupId(), false);
                    dianZanMap.put(info.streamID,dianZanView);
                    dianZanContainer.addView(dianZanView);
                    resetLayoutParams(dianZanContainer);
                }

            } else {
                // Watching-only path: the null value lets linkOrStop later find this stream and
                // give it its own tile when the user starts co-hosting.
                for (ZegoStreamInfo info : listStream) {
                    /**
                     * 当从没有流的状态切换到有流的状态时 调用这个了
                     */
                    map.put(info.streamID, null);
                    // Made visible here because the like views are the only per-stream display
                    // while watching.
                    dianZanContainer.setVisibility(View.VISIBLE);
                    LiveView view = new LiveView(this, info.userID, groupInfo.getGroupId(),false);
                    dianZanMap.put(info.streamID, view);
                    dianZanContainer.addView(view);
                    resetLayoutParams(dianZanContainer);
                }

            }
        }
    }


    /**
     * 有流删除时
     * @param listStream
     * @param roomID
     */
    private void handleStreamDeleted(ZegoStreamInfo[] listStream, final String roomID) {
        // The anchor check runs over the whole list first; if the anchor stream is among the
        // deleted ones the method leaves the room and returns without touching either map.
        if (listStream != null && listStream.length > 0) {
            for (final ZegoStreamInfo info : listStream) {
                if (info.streamID.equals(anchorStream)) {
                    loadIv.setVisibility(View.VISIBLE);
                    outRoomFun();
                    // Cancel-free dialog: its only button dismisses and finishes the activity;
                    // outRoomFun has already logged out before it is shown.
                    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示").setMessage("直播已经结束").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    }).create();
                    dialog.show();
                    return;
                }
            }
            // No anchor stream was deleted, so each stream's tile, playback and like view are
            // removed and both containers are re-tiled.
            if (mIsPublishing) {
                for (ZegoStreamInfo info : listStream) {
                    LiveView lv = map.get(info.streamID);
                    container.removeView(lv);
                    resetLayoutParams(container);
                    mZegoLiveRoom.stopPlayingStream(info.streamID);
                    map.remove(info.streamID);
                    dianZanContainer.setVisibility(View.GONE);
                    LiveView dianZanView = dianZanMap.get(info.streamID);
                    dianZanContainer.removeView(dianZanView);
                    resetLayoutParams(dianZanContainer);
                    dianZanMap.remove(info.streamID);
                }

            } else {
                // Watching-only path: nothing was played for these streams, so only the map
                // entries and like views are removed.
                for (ZegoStreamInfo info : listStream) {
                    map.remove(info.streamID);
                    dianZanContainer.setVisibility(View.GONE);
                    dianZanContainer.removeView(dianZanMap.get(info.streamID));
                    dianZanMap.remove(info.streamID);
                    resetLayoutParams(dianZanContainer);
                }
            }
        }
    }


    /**
     * 观众登陆后会撑所有流
     * @param zegoStreamInfos
     */
    private void handleAudienceLoginRoomSuccess(ZegoStreamInfo[] zegoStreamInfos) {
        // An empty or null list leaves both maps empty and anchorStream unset; otherwise every
        // stream is recorded with a null view and given a like view before anything is played.
        if (zegoStreamInfos != null && zegoStreamInfos.length > 0) {
            for (ZegoStreamInfo info : zegoStreamInfos) {
                /**
                 * 直播刚开始 只会创建一个view, 连麦的时候会再创建 有连麦流的时候我们不需要拉取 所以会置为null;
                 */
                map.put(info.streamID, null);
                LiveView dianZanView = new LiveView(this, info.userID, groupInfo.getGroupId(),false);
                dianZanMap.put(info.streamID,dianZanView);
                dianZanContainer.addView(dianZanView);
            }
            // Re-tiled once after the loop rather than per stream, since nothing else looks at the
            // container in between.
            resetLayoutParams(dianZanContainer);
            // The first stream in the login list is taken as the anchor's; handleStreamDeleted
            // relies on this value to detect the end of the live.
            anchorStream = zegoStreamInfos[0].streamID;
            //有主播在线
            for (ZegoStreamInfo info : zegoStreamInfos) {
                // Gson returns null for null or empty extraInfo, which the check below skips;
                // otherwise the JSON object becomes a string-keyed map.
                HashMap<String, Object> mapExtraInfo = new Gson().fromJson(info.extraInfo, new TypeToken<HashMap<String, Object>>() {
                }.getType());
                if (mapExtraInfo != null && mapExtraInfo.size() > 0) {
                    String mixStreamID = String.valueOf(mapExtraInfo.get("mixStreamID"));
                    // The first stream carrying a mixStreamID wins: the loop breaks after starting
                    // it, so later streams' values are ignored.
                    if (!TextUtils.isEmpty(mixStreamID)) {
                        mMixStreamID = mixStreamID;
                        // The mix view gets the mix stream id as its user id; the like handlers
                        // skip it with isStringNumer because that id is not numeric.
                        map.put(mMixStreamID, new LiveView(this, mMixStreamID, groupInfo.getGroupId(), true));
                        container.addView(map.get(mMixStreamID));
                        mZegoLiveRoom.startPlayingStream(mMixStreamID, map.get(mMixStreamID).getTextureView());
                        break;
                    }
                }
            }
        }
    }

    /**
     * 点击连麦操作
     */
    @OnClick(R.id.ll_line)
    public void linkOrStop() {
        // Co-hosting and screen recording exclude each other; recodeScreen sets isRecoder before
        // the capture dialog even appears.
        if (isRecoder) {
            ToastUtils.showShortToast("录屏中!连麦请先结束录屏");
            return;
        }
        if (!mIsPublishing) {
            // dianZanContainer holds one view per stream, so its child count is the number of
            // streams now live; e.g. an anchor plus 7 co-hosts gives 8 and the request is refused.
            if (dianZanContainer.getChildCount() >= MAX_LINE) {
                ToastUtils.showShortToast("同时连麦人数已经最大");
                return;
            }
            if (isRecoder) {
                ToastUtils.showShortToast("录屏中!连麦请先结束录屏");
                return;
            }
            // Asynchronous: the response callback does all the switching, and result 0 means the
            // request was accepted.
            mZegoLiveRoom.requestJoinLive(new IZegoResponseCallback() {

                @Override
                public void onResponse(int result, String fromUserID, String fromUserName) {
                    // Accepted: the mix must stop first, because from now on each stream plays
                    // separately and the mix entry must not remain in map.
                    if (result == 0) {
                        //你可以开始直播了
                        //首先处理已经存在在播放窗口的流
                        //先停止混流再停止主播流
                        stopPlayMixStream();
                        // Turns every null entry into a playing tile; the user id given to the
                        // tile is the stream id up to the first underscore, e.g. "1001_xyz" gives
                        // "1001". The mix entry was removed just before, so only room streams
                        // remain.
                        Iterator<Map.Entry<String, LiveView>> iterator = map.entrySet().iterator();
                        for (int i = 0; i < map.size(); i++) {
                            final Map.Entry<String, LiveView> next = iterator.next();
                            if (next.getValue() == null) {
                                LiveView liveView = new LiveView(AudienceActivity.this, next.getKey().split("_")[0],groupInfo.getGroupId(), true);
                                next.setValue(liveView);
                                container.addView(liveView);
                                mZegoLiveRoom.startPlayingStream(next.getKey(), liveView.getTextureView());
                                mZegoLiveRoom.setViewMode(1, next.getKey());
                            }
                        }
                        // Runs before publishing starts so the encode and capture resolution
                        // already match the screen rotation.
                        setAppOrientation();
                        mPublishStreamID = ZegoRoomUtil.getPublishStreamID(groupInfo.getGroupId());
                        final LiveView v = new LiveView(AudienceActivity.this, SPManager.getUserId(AudienceActivity.this)+"",groupInfo.getGroupId(), true);
                        map.put(mPublishStreamID, v);
                        container.addView(v);
                        resetLayoutParams(container);
                        // The preview view has to be set before startPreview; the stream id and
                        // tile are stored in map first so stopAllStream and the stop branch can
                        // find them.
                        mZegoLiveRoom.setPreviewView(v.getTextureView());
                        ZegoApiManager.getInstance().setCameraStatus(true);
                        mZegoLiveRoom.startPreview();
                        // Publishing is requested here; onPublishStateUpdate later confirms or
                        // clears mIsPublishing depending on the returned state.
                        mZegoLiveRoom.startPublishing(mPublishStreamID, "", 0);
                        mZegoLiveRoom.setPreviewViewMode(1);
                        // Set at once rather than waiting for the publish callback, so further
                        // taps go to the stop branch.
                        mIsPublishing = true;

                        // Tells the IM server about the new co-host stream with 0; the stop branch
                        // and out send the same call with 2.
                        IMCloudManager.applyLiveAnchor(groupInfo.getGroupId(), mPublishStreamID, 0);
                        // Re-queried after mIsPublishing is true because the song-status handlers
                        // only start the song stream for a publishing user.
                        IMCloudManager.queryLiveSongStatus(groupInfo.getGroupId());
                        //显示点赞
                        LiveView dianZanView = new LiveView(AudienceActivity.this, SPManager.getUserId(AudienceActivity.this)+"",groupInfo.getGroupId(),false);
                        dianZanMap.put(mPublishStreamID, dianZanView);
                        dianZanContainer.addView(dianZanView);
                        resetLayoutParams(dianZanContainer);

                        // Shows the ll_xiamai button, whose click runs this method again to take
                        // the stop branch.
                        xiamaiLl.setVisibility(View.VISIBLE);
                    } else {
                        //连麦请求被拒绝
                        AlertDialog dialogNotify = new AlertDialog.Builder(AudienceActivity.this).setTitle(getString(R.string.hint)).setMessage(getString(R.string.your_request_has_been_denied)).setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                        dialogNotify.show();
                    }
                }
            });
        } else {//点击停止
            //停止发送并请求服务器停止
            IMCloudManager.applyLiveAnchor(groupInfo.getGroupId(), mPublishStreamID, 2);

            // Stop branch: hides ll_xiamai first, then tears down playback and publishing before
            // the views are removed.
            xiamaiLl.setVisibility(View.GONE);
            // Must run before container.removeAllViews and the map rewrite, because it only stops
            // entries that still hold a non-null view.
            stopAllStream();
            mZegoLiveRoom.stopPreview();
            mZegoLiveRoom.stopPublishing();
            mZegoLiveRoom.setPreviewView(null);
            container.removeAllViews();
            //移除自己的推流 其他流置为null
            Iterator<Map.Entry<String, LiveView>> iterator = map.entrySet().iterator();
            // The iterator's own remove avoids ConcurrentModificationException; the own entry is
            // dropped and every other stream goes back to null, meaning known but not played.
            while (iterator.hasNext()) {
                Map.Entry<String, LiveView> next = iterator.next();
                if (next.getKey().equals(mPublishStreamID)) {
                    iterator.remove();
                } else {
                    next.setValue(null);
                }
            }
            //重新开始播放混流
            LiveView value = new LiveView(this, mMixStreamID, groupInfo.getGroupId(), true);
            // Rebuilds the mix tile and plays the mix into it, restoring the watching-only state
            // that handleAudienceLoginRoomSuccess set up.
            map.put(mMixStreamID, value);
            mZegoLiveRoom.startPlayingStream(mMixStreamID, value.getTextureView());
            container.addView(value);
            mIsPublishing = false;

            // Only this user's like view is removed; the other streams are still in the room and
            // keep theirs.
            Iterator<Map.Entry<String, LiveView>> it = dianZanMap.entrySet().iterator();
            while (it.hasNext()){
                Map.Entry<String,LiveView> next = it.next();
                if(next.getKey().equals(mPublishStreamID)){
                    dianZanContainer.removeView(next.getValue());
                    it.remove();
                }
            }
            resetLayoutParams(dianZanContainer);
            // Like views are the per-stream display again now that no tiles are shown.
            dianZanContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only used when a co-host request is accepted: hides the like views, stops the mix and
     * removes its view and map entry so the loop in linkOrStop sees only room streams.
     */
    private void stopPlayMixStream() {
        dianZanContainer.setVisibility(View.GONE);
        mZegoLiveRoom.stopPlayingStream(mMixStreamID);
        LiveView liveView = map.get(mMixStreamID);
        map.remove(mMixStreamID);
        container.removeView(liveView);
    }

    protected void setAppOrientation() {
        // Rotation values 0 and 2 are the upright and upside-down orientations, 1 and 3 the
        // sideways ones.
        int currentOrientation = getWindowManager().getDefaultDisplay().getRotation();
        //告诉SDK当前Activity的方向已经变化
        mZegoLiveRoom.setAppOrientation(currentOrientation);


        // When the rotation and the encode size disagree, width and height are swapped for both
        // encode and capture; e.g. rotation 0 with 640x360 becomes 360x640, and rotation 1 with
        // 360x640 becomes 640x360. Matching pairs are left unchanged.
        ZegoAvConfig currentConfig = ZegoApiManager.getInstance().getZegoAvConfig();
        int videoWidth = currentConfig.getVideoEncodeResolutionWidth();
        int videoHeight = currentConfig.getVideoEncodeResolutionHeight();

        //如果当前屏幕方向和视频编码分辨率方向不一致
        if (((currentOrientation == 0 || currentOrientation == 2) && videoWidth > videoHeight) || ((currentOrientation == 1 || currentOrientation == 3) && videoHeight > videoWidth)) {
            //则交换宽高
            currentConfig.setVideoEncodeResolution(videoHeight, videoWidth);
            currentConfig.setVideoCaptureResolution(videoHeight, videoWidth);
        }
        // The possibly swapped config is written back so the next preview and publish use it.
        ZegoApiManager.getInstance().setZegoConfig(currentConfig);
    }


    /**
     * 点击退出
     */
    @OnClick(R.id.iv_out)
    public void out() {
        // A co-host must confirm before leaving; the "Yes" path also tells the server the co-host
        // stream is gone with status 2.
        if (mIsPublishing) {
            AlertDialog dialog = new AlertDialog.Builder(AudienceActivity.this).setMessage(getString(R.string.do_you_really_want_to_leave)).setTitle(getString(R.string.hint)).setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Order matters: the server and group are told before outRoomFun clears
                    // callbacks and logs out, and finish comes last.
                    IMCloudManager.applyLiveAnchor(groupInfo.getGroupId(), mPublishStreamID, 2);
                    sendSyncStatus(IMCommandTypes.MBIMLiveWatchStatusSyncType.STATUS_SYNC_QUIT);
                    outRoomFun();
                    dialogInterface.dismiss();
                    finish();
                }
            }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create();
            dialog.show();
        } else {
            // A viewer who only watches leaves without confirmation.
            sendSyncStatus(IMCommandTypes.MBIMLiveWatchStatusSyncType.STATUS_SYNC_QUIT);
            outRoomFun();
            finish();
        }
    }


    /**
     * 下麦操作
     */
    @OnClick(R.id.ll_xiamai)
    public void clickXiaMaiLl(){
        // ll_xiamai is only visible while publishing, so this call takes the stop branch; the song
        // stream is then stopped separately because linkOrStop does not touch musicStream.
        linkOrStop();//点击更新UI
        //停播musicStream
        if(!TextUtils.isEmpty(musicStream)){
            mZegoLiveRoom.stopPlayingStream(musicStream);
            musicStream = "";
        }
    }


    private void outRoomFun() {
        // Publishing: stops every played room stream plus preview and publishing. Watching: only
        // the mix stream is playing.
        if (mIsPublishing) {
            stopAllStream();
            mZegoLiveRoom.stopPreview();
            mZegoLiveRoom.stopPublishing();
            mZegoLiveRoom.setPreviewView(null);
        } else {
            mZegoLiveRoom.stopPlayingStream(mMixStreamID);
        }
        // Callbacks are cleared before logout so no room or stream event reaches this activity
        // after it leaves.
        mZegoLiveRoom.setZegoLivePublisherCallback(null);
        mZegoLiveRoom.setZegoLivePlayerCallback(null);
        mZegoLiveRoom.setZegoRoomCallback(null);
        // Can run more than once, e.g. from out and then again from onDestroy.
        mZegoLiveRoom.logoutRoom();
        mZegoLiveRoom.stopPreview();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the room even when the activity ends without out, such as when the system
        // destroys it.
        outRoomFun();
        if(scrollThread!=null) {
            scrollThread.shutdown();
            scrollThread = null;
        }
        // ll_end is visible only while this user is singing, so the server is told the song ended
        // when the activity goes away mid-song.
        if(endLl.getVisibility()==View.VISIBLE){
            if(singEvent!=null) {
                IMCloudManager.syncLiveSongStatus(groupInfo.getGroupId(), singEvent.id, IMCommandTypes.MBIMLiveRequestSongStatus.END);
            }
        }
    }

    /**
     * Holds the camera state while the activity is stopped; onStop saves it and onResume restores
     * it.
     */
    boolean cameraStatus = true; // 默认连麦是有摄像头的，不禁止

    @Override
    public void onResume() {
        super.onResume();

        // Only a co-host has a camera in use; plain viewers skip this.
        if(mIsPublishing) {
            ZegoApiManager.getInstance().setCameraStatus(cameraStatus);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The camera is turned off while the activity is not visible and its earlier state is kept
        // for onResume.
        if(mIsPublishing) {
            cameraStatus = ZegoApiManager.getInstance().getCameraStatus();
            ZegoApiManager.getInstance().setCameraStatus(false);
        }
    }

    /**
     * 直播结束或者当前的端下麦就会停播这些流
     */
    private void stopAllStream() {
        // Does not modify map; callers decide what to do with the entries afterwards.
        Iterator<Map.Entry<String, LiveView>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LiveView> next = iterator.next();
            // Null entries were never played, and this user's own publish stream is stopped
            // through stopPublishing instead.
            if (next.getValue() != null && !next.getKey().equals(mPublishStreamID)) {
                mZegoLiveRoom.stopPlayingStream(next.getKey());
            }
        }
    }


    private void resetLayoutParams(TVContainer container) {
        // Uses the container's current size, which is 0 before its first layout pass; each case
        // lays out children by index, so the first child added always gets the first slot.
        final int height = container.getHeight();
        final int width = container.getWidth();
        // Counts 1 to 8 have fixed layouts; 0 or more than 8 children keep their current params.
        switch (container.getChildCount()) {
            case 1:
                /**
                 * 竖着显示
                 */
                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                container.getChildAt(0).setLayoutParams(params1);
                break;
            case 2:
                //竖着显示
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
                container.getChildAt(0).setLayoutParams(params2);
                RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 2);
                params3.topMargin = height / 2;
                container.getChildAt(1).setLayoutParams(params3);
                break;
            case 3:
                //第一个占据顶部  另外两个在下方左右排列
                RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 5 * 2);
                container.getChildAt(0).setLayoutParams(params4);
                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(width / 2, height - height / 5 * 2);
                params5.topMargin = height / 5 * 2;
                container.getChildAt(1).setLayoutParams(params5);
                RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(width / 2, height - height / 5 * 2);
                params6.topMargin = height / 5 * 2;
                params6.leftMargin = width / 2;
                container.getChildAt(2).setLayoutParams(params6);
                break;
            case 4:
                //四个均分4等份
                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                container.getChildAt(0).setLayoutParams(params7);
                RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                params8.leftMargin = width / 2;
                container.getChildAt(1).setLayoutParams(params8);
                RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                params9.topMargin = height / 2;
                container.getChildAt(2).setLayoutParams(params9);
                RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(width / 2, height / 2);
                params10.topMargin = height / 2;
                params10.leftMargin = width / 2;
                container.getChildAt(3).setLayoutParams(params10);
                break;
            case 5:
                // Top two fifths, then a 2x2 grid below; e.g. height 1000 gives a 400 px top tile
                // and lower tiles 300 px high starting at 400 and 700.
                RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 5 * 2);
                container.getChildAt(0).setLayoutParams(params11);
                RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params12.topMargin = height / 5 * 2;
                container.getChildAt(1).setLayoutParams(params12);
                RelativeLayout.LayoutParams params13 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params13.topMargin = height / 5 * 2;
                params13.leftMargin = width / 2;
                container.getChildAt(2).setLayoutParams(params13);
                RelativeLayout.LayoutParams params14 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params14.topMargin = (height - height / 5 * 2) / 2 + height / 5 * 2;
                container.getChildAt(3).setLayoutParams(params14);
                RelativeLayout.LayoutParams params15 = new RelativeLayout.LayoutParams(width / 2, (height - height / 5 * 2) / 2);
                params15.topMargin = (height - height / 5 * 2) / 2 + height / 5 * 2;
                params15.leftMargin = width / 2;
                container.getChildAt(4).setLayoutParams(params15);
                break;
            case 6:
                //6个 3分
                RelativeLayout.LayoutParams params16 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 3);
                container.getChildAt(0).setLayoutParams(params16);
                RelativeLayout.LayoutParams params17 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params17.leftMargin = width / 2;
                container.getChildAt(1).setLayoutParams(params17);
                RelativeLayout.LayoutParams params18 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params18.topMargin = height / 3;
                container.getChildAt(2).setLayoutParams(params18);
                RelativeLayout.LayoutParams params19 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params19.leftMargin = width / 2;
                params19.topMargin = height / 3;
                container.getChildAt(3).setLayoutParams(params19);
                RelativeLayout.LayoutParams params20 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params20.topMargin = height / 3 * 2;
                container.getChildAt(4).setLayoutParams(params20);
                RelativeLayout.LayoutParams params21 = new RelativeLayout.LayoutParams(width / 2, height / 3);
                params21.topMargin = height / 3 * 2;
                params21.leftMargin = width / 2;
                container.getChildAt(5).setLayoutParams(params21);
                break;
            case 7:
                //7个  上3/8下5/8
                RelativeLayout.LayoutParams params22 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height / 8 * 3);
                container.getChildAt(0).setLayoutParams(params22);
                RelativeLayout.LayoutParams params23 = new RelativeLayout.LayoutParams(width / 2, (height / 8 * 5) / 3);
                params23.topMargin = height / 8 * 3;
                container.getChildAt(1).setLayoutParams(params23);
                RelativeLayout.LayoutParams params24 = new RelativeLayout.LayoutParams(width / 2, (height / 8 * 5) / 3);
                params24.topMargin = height / 8 * 3;
                params24.leftMargin = width / 2;
                container.getChildAt(2).setLayoutParams(params24);
                RelativeLayout.LayoutParams params25 = new RelativeLayout.LayoutParams(width / 2, (height / 8 * 5) / 3);
                params25.topMargin = height / 8 * 3 + (height / 8 * 5) / 3;
                container.getChildAt(3).setLayoutParams(params25);
                RelativeLayout.LayoutParams params26 = new RelativeLayout.LayoutParams(width / 2, (height / 8 * 5) / 3);
                params26.topMargin = height / 8 * 3 + (height / 8 * 5) / 3;
                params26.leftMargin = width/2;
                container.getChildAt(4).setLayoutParams(params26);
                RelativeLayout.LayoutParams params27 = new RelativeLayout.LayoutParams(width / 2, (height / 8 * 5) / 3);
                params27.topMargin = height / 8*3 + (height / 8*5)/3*2;
                container.getChildAt(5).setLayoutParams(params27);
                RelativeLayout.LayoutParams params28 = new RelativeLayout.LayoutParams(width / 2, (height / 8 * 5) / 3);
                params28.topMargin = height / 8*3 + (height / 8*5)/3*2;
                params28.leftMargin = width/2;
                container.getChildAt(6).setLayoutParams(params28);
                break;
            case 8:
                // A 2x4 grid of half-width, quarter-height tiles, filled left to right and top to
                // bottom.
                RelativeLayout.LayoutParams params29 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                container.getChildAt(0).setLayoutParams(params29);
                RelativeLayout.LayoutParams params30 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params30.leftMargin = width / 2;
                container.getChildAt(1).setLayoutParams(params30);
                RelativeLayout.LayoutParams params31 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params31.topMargin = height / 4;
                container.getChildAt(2).setLayoutParams(params31);
                RelativeLayout.LayoutParams params32 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params32.topMargin = height / 4;
                params32.leftMargin = width / 2;
                container.getChildAt(3).setLayoutParams(params32);
                RelativeLayout.LayoutParams params33 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params33.topMargin = height / 2;
                container.getChildAt(4).setLayoutParams(params33);
                RelativeLayout.LayoutParams params34 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params34.topMargin = height / 2;
                params34.leftMargin = width / 2;
                container.getChildAt(5).setLayoutParams(params34);
                RelativeLayout.LayoutParams params35 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params35.topMargin = height / 4*3;
                container.getChildAt(6).setLayoutParams(params35);
                RelativeLayout.LayoutParams params36 = new RelativeLayout.LayoutParams(width / 2, height / 4);
                params36.topMargin = height / 4*3;
                params36.leftMargin = width / 2;
                container.getChildAt(7).setLayoutParams(params36);
                break;
            default:

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirm and cleanup as the exit button.
        out();
    }

    /**
     * 收到直播点赞更新时
     * @param liveLikePush
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverDianZanPush(IMLive.MBIMLiveLikePush liveLikePush){
        // Pushes for other groups are ignored; the comparison is on the numeric group id.
        if(liveLikePush==null || liveLikePush.getGroupId()!=groupInfo.getGroupId()){
            return;
        }
        // Only the first matching view in each container is updated; Long.valueOf boxes the parsed
        // id and == then unboxes it, so this compares values.
        for (int i = 0; i < dianZanContainer.getChildCount(); i++) {
            LiveView childAt = (LiveView) dianZanContainer.getChildAt(i);
            if(Long.valueOf(childAt.getUserId())==liveLikePush.getLikeUserId()){
                childAt.setDianZanCount(liveLikePush.getLikeNum());
                break;
            }
        }
        // Tiles in container also show counts while publishing; the mix view's non-numeric id
        // would fail Long.valueOf, so it is skipped.
        for (int i = 0; i < container.getChildCount(); i++) {
            LiveView childAt = (LiveView) container.getChildAt(i);
            // isStringNumer guards the parse below.
            if(!MoneyFormat.isStringNumer(childAt.getUserId()))
                continue;
            if(Long.valueOf(childAt.getUserId())==liveLikePush.getLikeUserId()){
                childAt.setDianZanCount(liveLikePush.getLikeNum());
                break;
            }
        }
    }

    /**
     * 初始化点赞数据
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getInitLikeNum(IMLive.MBIMLiveLikeNumGetResp event){
        // Only the first entry of the like list is applied, so the response has to carry at least
        // one entry or getLikeList(0) throws.
        if(event==null){
            return;
        }
        if(event.getResultCode()!=0){
            return;
        }
        // Sets both the count and whether the current user has liked, for the first matching view
        // in each container.
        for (int i = 0; i < dianZanContainer.getChildCount(); i++) {
            LiveView childAt = (LiveView) dianZanContainer.getChildAt(i);
            if(Long.valueOf(childAt.getUserId())==event.getLikeList(0).getUserId()){
                childAt.setDianZanCount(event.getLikeList(0).getLikeNum());
                childAt.setDianZanImg(event.getLikeList(0).getIsLiked());
                break;
            }
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            LiveView childAt = (LiveView) container.getChildAt(i);
            if(!MoneyFormat.isStringNumer(childAt.getUserId()))
                continue;
            if(Long.valueOf(childAt.getUserId())==event.getLikeList(0).getUserId()){
                childAt.setDianZanCount(event.getLikeList(0).getLikeNum());
                childAt.setDianZanImg(event.getLikeList(0).getIsLiked());
                break;
            }

        }
    }

    /************************************************
     *************弹幕逻辑******************************
     */

    private void initDanmuRecyclver() {
        // User scrolling is turned off; new messages are scrolled into view in code instead.
        LinearLayoutManager layout = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // Stacking from the end keeps the newest message at the bottom of the list.
        layout.setStackFromEnd(true);
        layout.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layout);
        adapter = new DanMuAdapter(danmuList,this);
        recyclerView.setAdapter(adapter);
    }

    public void sendDanmu(){
        // Blank input is ignored; any non-empty text, even spaces only, is sent.
        if(!TextUtils.isEmpty(danmuEt.getText().toString())){
            sendDanMuText();
        }
    }

    /**
     * 发弹幕操作
     */
    private void sendDanMuText() {
        // The text is sent to the group and also appended locally so it appears at once; the field
        // is cleared only after both.
        IMCloudManager.sendDanmu(groupInfo.getGroupId(), danmuEt.getText().toString());
        danmuList.add(danmuEt.getText().toString());
        adapter.notifyItemInserted(danmuList.size() - 1);
        recyclerView.scrollToPosition(danmuList.size()-1);

        danmuEt.setText("");
    }

    /**
     * 当按下发送键时
     */
    private void initEditText() {
        // Only IME_ACTION_SEND is consumed; returning false for other actions leaves them to the
        // default handling.
        danmuEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean result = false;
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    sendDanmu();
                    result = true;
                }
                return result;
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestSongSuccess(final IMLive.MBIMLiveRequestSongStatusSyncResp event){
        // Runs only for the user who started the song; the stream id from the response is played
        // into a View that is never added to the layout, so only its audio is used.
        if(event.getResultCode()==0){
            if(isStart) {
                musicStream = event.getStreamId();
                // pullSongSuccess subscribes to the same response type, so both handlers run for
                // each response.
                mZegoLiveRoom.startPlayingStream(event.getStreamId(), new View(this));
            }
        }
    }

    /**
     * 接收弹幕信息
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverDanMuPush(IMLive.MBIMPduLiveDanmakuPush event){
        // Messages are appended in arrival order and the list is scrolled to the newest one.
        Logger.e(event.getContent());

        danmuList.add(event.getContent());
        adapter.notifyItemInserted(danmuList.size() - 1);
        recyclerView.scrollToPosition(danmuList.size()-1);
    }


    /**
     * 键盘弹出时上移弹幕区域
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveUp(MoveUp event){
        // Input row and message list are lifted by the same amount, keeping them above the
        // keyboard together.
        danmuRl.setTranslationY(-event.transY);
        recyclerView.setTranslationY(-event.transY);
        imeOpen = true;
    }

    boolean imeOpen = false;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveDown(MoveDown event){
        danmuRl.setTranslationY(0);
        recyclerView.setTranslationY(0);
        imeOpen = false;
    }

    @OnClick(R.id.iv_danmu)
    public void clickDanmuBtn(){
        // Shows the input row and opens the keyboard on the text field.
        danmuRl.setVisibility(View.VISIBLE);
        danmuEt.requestFocus();
        InputMethodUtils.openIME(danmuEt);
    }

    @OnTouch(R.id.container)
    public boolean touchEvent(View v, MotionEvent event){
        // Returning false leaves the touch unconsumed, so the container and its children still
        // receive it.
        danmuRl.setVisibility(View.INVISIBLE);
        InputMethodUtils.closeIME(danmuEt);
        return false;
    }

    /**
     * 歌词界面操作
     */
    private void initLrcRecyclerView() {
        // User scrolling is turned off; ScrollHandler moves the list to follow the song.
        LinearLayoutManager layout = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false){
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

    @OnClick(R.id.iv_song)
    public void goToSongActivity(){
        Bundle bundle = new Bundle();
        // The song list needs the group id to make its requests for this group.
        bundle.putLong("groupId",groupInfo.getGroupId());
        PageJump.startActivityWithData(this,SongListActivity.class,bundle);
    }

    SingEvent singEvent;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void singing(SingEvent event){
        // isPush false means this user picked a song: the end button appears, isStart is set and
        // the server is told to START. isPush true carries song data from a push or query, as
        // reciverSongPush and querySongStatus post when there is no lyric URL.
        if(!event.isPush) {
            singEvent = event;
            endLl.setVisibility(View.VISIBLE);
            isStart = true;
            // Reset so scrollLrc counts from the moment the lyrics appear rather than from an
            // earlier server timestamp.
            startTime = 0;
            IMCloudManager.syncLiveSongStatus(groupInfo.getGroupId(), event.id, IMCommandTypes.MBIMLiveRequestSongStatus.START);
        }else{
            // The end button stays hidden for a song someone else started.
            singEvent = event;
            endLl.setVisibility(View.INVISIBLE);
            showLrcAndScroll(singEvent);
        }
    }

    /**
     * 歌词滚动
     *
     * @param event
     */
    private void showLrcAndScroll(SingEvent event) {
        //本地
        lrcLl.setVisibility(View.VISIBLE);
        // With a local file the lyrics are parsed as UTF-8 and the timer starts; without one, two
        // fixed lines are shown and no timer runs.
        if (!TextUtils.isEmpty(event.path)) {
            Lyric lyric = LyricUtils.parseLyric(new File(event.path), "UTF-8");
            // The field is reassigned so the timer thread and ScrollHandler read the new list.
            lrcList = lyric.sentenceList;
            lrcAdapter.setNewData(lyric.sentenceList);
            scrollLrc();
        } else {
            // Fallback text: e.g. name "A" and artist "B" give a first line "A-B" followed by a
            // no-lyrics line, both at time 0.
            List<Lyric.Sentence> list = new ArrayList<>();
            list.add(new Lyric.Sentence(event.name + "-" + event.artist, 0));
            list.add(new Lyric.Sentence("无歌词", 0));
            lrcList = list;
            lrcAdapter.setNewData(list);
        }
    }


    /**
     *  只有我唱歌后才会调用
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pullSongSuccess(IMLive.MBIMLiveRequestSongStatusSyncResp event){
        // Shares its event type with requestSongSuccess; singEvent has been set by singing before
        // isStart becomes true.
        if(event.getResultCode()==0){
            if(isStart) {
                showLrcAndScroll(singEvent);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverSongPush(IMLive.MBIMLiveRequestSongStatusPush event){
        // START locks singRl, gets the lyrics (by download or a direct SingEvent), plays the song
        // for a co-host and shows the popup; END reverses each step.
        if (event.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.START) {
            singRl.setClickable(false);
            // A non-empty lyric URL is downloaded; an empty one goes straight to singing with an
            // empty path, which shows the no-lyrics lines.
            if (!TextUtils.isEmpty(event.getLrcUrl())) {
                DownLoadManager.downLoadFile(event.getSongName(), event.getSongArtist(), event.getLrcUrl(), event.getSongId(), true);
            }else{//歌词Url为空
                EventBus.getDefault().post(new SingEvent("",event.getSongName(),event.getSongArtist(),event.getLrcUrl(),event.getSongId(),true));
            }
            // Only a publishing user plays the song stream; viewers hear it through the mix.
            if(mIsPublishing) {
                //接收主播的流
                musicStream = event.getStreamId();
                mZegoLiveRoom.startPlayingStream(event.getStreamId(), new View(this));

            }
            showPopWindow();//显示PopWindow界面
        } else if (event.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.END) {
            // END: singRl becomes clickable again and the lyrics are hidden.
            singRl.setClickable(true);
            lrcLl.setVisibility(View.INVISIBLE);
            if(mIsPublishing) {
                //停止接收主播的流
                musicStream = event.getStreamId();
                mZegoLiveRoom.stopPlayingStream(event.getStreamId());
                musicStream = "";
            }
            dismissPopWindow();
        }
    }

    /**
     * Start time of the current song, set from the server timestamp in querySongStatus; scrollLrc
     * uses it once and resets it to 0.
     */
    long startTime;
    /**
     * Static with a WeakReference so queued messages do not keep the activity alive; it is created
     * on the main thread, so the timer thread's messages update views there.
     */
    private static class ScrollHandler extends Handler{
        WeakReference<AudienceActivity> weakReference;

        /**
         * Holds the activity weakly; once it is collected, messages are ignored.
         */
        public ScrollHandler(AudienceActivity audienceActivity) {
            weakReference = new WeakReference<>(audienceActivity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // A null reference means the activity is gone and the message is passed on untouched.
            final AudienceActivity audienceActivity = weakReference.get();
            if(audienceActivity!=null) {
                switch (msg.what) {
                    case AudienceActivity.MSG_SCROLL:
                        // Scrolls one line past the current one so the next line is visible,
                        // except at the last line; e.g. index 3 of 10 scrolls to 4, index 9 of 10
                        // stays at 9.
                        audienceActivity.lrcRecyclerView.scrollToPosition(msg.arg1 == audienceActivity.lrcList.size() - 1 ? msg.arg1 : msg.arg1 + 1);
                        audienceActivity.lrcAdapter.setIndex(msg.arg1);
                        break;
                    default: break;
                }
            }
            super.dispatchMessage(msg);
        }
    }

    /**
     * Built when the activity is constructed, on the main thread, so its looper is the main one.
     */
    private  ScrollHandler scrollHandler = new ScrollHandler(this);
    private void scrollLrc() {
        // Any previous timer is stopped first so two timers never post for the same list.
        if(scrollThread!=null) {
            scrollThread.shutdown();
            scrollThread = null;
        }
        // A server start time, when set, lets lyrics resume mid-song; it is subtracted from
        // System.currentTimeMillis(), so it is treated as epoch milliseconds.
        long baseTime = startTime==0?System.currentTimeMillis():startTime;//有查询到的开始时间时从该时间起算
        startTime = 0;
        scrollThread = Executors.newSingleThreadScheduledExecutor();
        // Local final copy for the anonymous Runnable; it shadows the field, which has just been
        // reset to 0.
        final long startTime = baseTime;
        scrollThread.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Elapsed milliseconds since the song start, recomputed each tick so missed ticks
                // do not add drift.
                long realTime = System.currentTimeMillis() - startTime ;
                // Finds the line whose start is at or before elapsed+20 and whose next line has
                // not started; e.g. lines at 0, 5000 and 9000 with elapsed 4985 give index 1.
                // Before the first line's time no message is sent.
                for (int i = 0; i < lrcList.size(); i++) {
                    if(i!=lrcList.size()-1) {
                        // The 20 ms lead makes a line highlight slightly before its stated time.
                        if ((realTime + 20) >= lrcList.get(i).fromTime && (realTime + 20) < lrcList.get(i + 1).fromTime) {
                            Message message = scrollHandler.obtainMessage();
                            message.what = AudienceActivity.MSG_SCROLL;
                            message.arg1 = i;
                            scrollHandler.sendMessage(message);
                            break;
                        }
                    }else {
                        // The last line has no successor, so it stays selected once its time is
                        // reached.
                        if((realTime+20)>=lrcList.get(i).fromTime){
                            Message message = scrollHandler.obtainMessage();
                            message.what = AudienceActivity.MSG_SCROLL;
                            message.arg1 = i;
                            scrollHandler.sendMessage(message);
                            break;
                        }
                    }
                }
            }
        },0,200, TimeUnit.MILLISECONDS);
    }

    @OnClick(R.id.ll_end)
    public void clickEndLrc(){
        // Hides the lyrics and stops the timer before telling the server the song ended.
        lrcLl.setVisibility(View.GONE);
        if(scrollThread!=null) {
            scrollThread.shutdown();
            scrollThread = null;
        }
        // Cleared so later song-status responses no longer start playback or lyrics.
        isStart = false;
        // singEvent is set here because ll_end is only made visible by singing after it sets
        // singEvent.
        IMCloudManager.syncLiveSongStatus(groupInfo.getGroupId(), singEvent.id,IMCommandTypes.MBIMLiveRequestSongStatus.END);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void querySongStatus(IMLive.MBIMLiveGetRequestSongStatusResp event){
        // Only a successful reply whose status is START acts, so a viewer joining mid-song catches
        // up with it.
        if (event.getResultCode() == 0) {
            if (event.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.START) {
                // Kept for scrollLrc so the lyric position matches the song's progress.
                startTime = event.getTimestamp();
                if (!TextUtils.isEmpty(event.getLrcUrl())) {
                    DownLoadManager.downLoadFile(event.getSongName(), event.getSongArtist(), event.getLrcUrl(), event.getSongId(), true);
                } else {
                    EventBus.getDefault().post(new SingEvent("", event.getSongName(), event.getSongArtist(), event.getLrcUrl(), event.getSongId(), true));
                }
                // Same steps as the START push: lock singRl, play the song for a co-host and show
                // the popup.
                singRl.setClickable(false);
                if (mIsPublishing) {
                    musicStream = event.getStreamId();
                    mZegoLiveRoom.startPlayingStream(event.getStreamId(), new View(this));
                }
                showPopWindow();
            }
        }
    }

    /**
     * 录屏功能
     */
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * Non-null while recording, and until the AAC conversion succeeds and the callback clears it;
     * recodeScreen uses this to choose between starting and stopping.
     */
    private ScreenRecorder mRecorder;//添加录制功能
    /**
     * Created once and reused for every song.
     */
    private PopupWindow popupWindow;
    private void showPopWindow() {
        if(popupWindow==null) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_popwindow_sing, null);
            // measure(0, 0) gives the content's measured height before the popup is shown, which
            // the offset below needs.
            view.measure(0,0);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Shown after a 1 s delay, posted on singIv's thread.
        singIv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The negative y offset lifts the popup above singIv instead of below it; e.g.
                    // singIv 100 px and content 60 px give -160.
                    popupWindow.showAsDropDown(singIv,0,-(singIv.getHeight()+ popupWindow.getContentView().getMeasuredHeight()));
                }
            }
        },1000);

    }

    private void dismissPopWindow(){
        // Safe to call when the popup was never created or is already hidden.
        if(popupWindow!=null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }


    @OnClick(R.id.recodeScreen)
    public void clickRecord(){
        // MediaProjection needs API 21, so older systems only get a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastUtils.showShortToast("录屏功能仅支持手机系统大于5.0!");
        } else {
            // Fetched lazily and kept for onActivityResult, which needs it to turn the granted
            // result into a projection.
            if (mMediaProjectionManager == null) {
                mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
           // The PermissionsDispatcher-generated class checks the three permissions and calls
           // recodeScreen once they are granted.
           AudienceActivityPermissionsDispatcher.recodeScreenWithCheck(AudienceActivity.this);
        }
    }

    /**
     * Video output path; the audio files are named after it with .pcm, .wav and .aac in place of
     * .mp4.
     */
    private File screenFile;
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO})
    void recodeScreen(){//检查权限
        // A running recorder means this tap stops recording: cancel the 10 s timer, stop video and
        // audio, then convert; the same steps run in runnable when the timer fires.
        if (mRecorder != null) {
            handler.removeCallbacks(runnable);
            mRecorder.quit();
            stopRecordAudio();
            ToastUtils.showShortToast("录屏已经结束");
            Log.e("ss",""+file.getPath());
            // The WAV is written next to the PCM file, which is then deleted; the AAC conversion
            // runs asynchronously and its callback does the mix.
            String targetPath = file.getPath().replace(".pcm", ".wav");
            startPcmToWav(file.getPath(),targetPath);
            file.delete();
            AndroidAudioConverter.with(BaseApplication.getContext())
                    .setFile(new File(targetPath))
                    .setFormat(AudioFormat.AAC)
                    .setCallback(callback)
                    .convert();
        } else {
            // Set before the system capture dialog so linkOrStop refuses co-hosting while the user
            // decides; a refused dialog resets it in onActivityResult.
            isRecoder = true;
            Intent captureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(captureIntent, REQUEST_CODE);
        }
    }
    /**
     * Matches the capture intent's result in onActivityResult; other request codes are ignored
     * there.
     */
    private int REQUEST_CODE = 1;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests are ignored here.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A refused capture returns a null projection, which resets isRecoder and starts nothing.
        MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            Log.e("@@", "media projection is null");
            isRecoder = false;
            return;
        }
        // video size
        final DisplayMetrics metrics = new DisplayMetrics();
        // Records at the full display size in pixels; the file name carries the size and current
        // time, e.g. "record-1080x1920-<millis>.mp4" in external storage.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ToastUtils.showShortToast("已经开始录屏");
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // start capture reader
        screenFile = new File(Environment.getExternalStorageDirectory(), "record-" + width + "x" + height + "-" + System.currentTimeMillis() + ".mp4");
        // The bitrate and the next number are passed to ScreenRecorder unchanged.
        mRecorder = new ScreenRecorder(width, height, 6000000, 1, mediaProjection, screenFile.getAbsolutePath());
        //我们这里生成录音文件
        recordAudio(screenFile.getPath().replace(".mp4", ".pcm"));
        // Audio capture is set up first, so it is already running when the video recorder starts.
        mRecorder.start();

        // Recording stops on its own after 10 000 ms unless a tap stops it first.
        handler.postDelayed(runnable,10000);
    }

    /**
     * Created on the main thread, so the timed stop runs there.
     */
    Handler handler = new Handler();
    /**
     * Same stop sequence as recodeScreen; any exception is caught and logged so a failed stop does
     * not crash the activity.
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
            }catch (Exception e){
                Log.e("timer error",e.getMessage());
            }

        }
    };


    /**
     * Buffered PCM output filled by the SDK audio callback; stopRecordAudio closes it and the
     * conversion callback closes it again and clears it.
     */
    BufferedOutputStream stream = null;
    /**
     * The raw .pcm file being written; its path also gives the .wav path.
     */
    File file = null;
    /**
     * Shared by linkOrStop and the recording chain; true from the capture request until conversion
     * succeeds or the capture is refused.
     */
    boolean isRecoder;

    public void recordAudio(String pathname) {
        // Turns on the SDK's audio frame callback at 44100 Hz, the same rate startPcmToWav writes
        // into the WAV header.
        ZegoApiManager.getInstance().getZegoLiveRoom().enableSelectedAudioRecord(4, 44100);
        try {
            // If opening the file fails, the error is logged and no audio callback is set, so no
            // frames are written.
            file = new File(pathname);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            ZegoApiManager.getInstance().getZegoLiveRoom().setZegoAudioRecordCallback(new IZegoAudioRecordCallback2() {
                @Override
                public void onAudioRecordCallback(byte[] bytes, int i, int i1, int i2, int i3) {
                    try {
                        // Each callback's whole byte array is appended as raw PCM; write errors
                        // are logged and that frame is lost.
                        stream.write(bytes);
                    } catch (Exception e) {
                        Log.e("recordAudio", e.getMessage());
                    }
                }
            });
        } catch (Exception e1) {
           Log.e("audio error",e1.getMessage());
        }
    }

    // ends the SDK's audio frames and closes the stream, so the PCM file holds them all before it is read
    private void stopRecordAudio() {
        // The same call with 0 as the first argument is used here to stop the frames that
        // recordAudio enabled with 4.
        ZegoApiManager.getInstance().getZegoLiveRoom().enableSelectedAudioRecord(0, 44100);
        // The field is closed but left set; the conversion callback closes it again and then
        // clears it.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e("audio file", e.getMessage());
            }
        }
    }

    /**
     * Last step of recording: runs when WAV-to-AAC conversion finishes.
     */
    IConvertCallback callback = new IConvertCallback() {
        @Override
        public void onSuccess(File convertedFile) {
            Log.i("audio file",convertedFile.getAbsolutePath());
            // The AAC audio is mixed into the captured video; the returned path is the file
            // announced to the media scanner below.
            String mixFileName = mRecorder.mix(convertedFile.getAbsolutePath(), screenFile.getAbsolutePath());
            // Cleared so the next recordAudio tap starts a new recording instead of stopping.
            mRecorder = null;
            // Both intermediate audio files are deleted, e.g. "…/record-…aac" also removes
            // "…/record-…wav".
            new File(convertedFile.getPath().replace(".aac", ".wav")).delete();
            new File(convertedFile.getPath()).delete();
            isRecoder = false;
            if (stream != null) {
                try{
                    stream.close();
                }catch (IOException e){
                    Log.e("audio file",e.getMessage());
                }
                stream = null;
            }
            // From API 19 the single file is scanned; older systems get ACTION_MEDIA_MOUNTED for
            // the file's path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent((Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));

                Uri contentUri = Uri.fromFile(new File(mixFileName));

                intent.setData(contentUri);

                sendBroadcast(intent);

            } else {

                Intent intent1 = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + mixFileName));

                sendBroadcast(intent1);

            }
        }

        @Override
        public void onFailure(Exception error) {
            // Only logs; mRecorder, isRecoder and the intermediate files are left as they are.
            Log.e("audio file",error.getMessage());
            error.printStackTrace();
        }
    };

    /**
     * Android 6.0之后录屏 Permission
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the generated dispatcher, which runs recodeScreen when all
        // permissions were granted.
        AudienceActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }


    /**
     * PCM录音文件转为WAV文件
     */

    private void startPcmToWav(String fileName,String targetName){
        // Two passes over the PCM file: one to count its bytes, one to copy them after a 44-byte
        // header.
        File file = new File(fileName);
        if(file!=null){
            try {
                FileInputStream in = new FileInputStream(file);
                // An int byte count limits a PCM file to about 2 GB.
                int size1 = 0;
                int pcmSize = 0;
                byte[] buffer = new byte[1024 * 100];
                // Only the total size matters in this pass; the buffer contents are discarded.
                while ((size1 = in.read(buffer)) != -1) {
                    pcmSize += size1;
                }
                in.close();
                WaveHeader header = new WaveHeader();
                //长度字段 = 内容的大小（PCMSize) + 头部字段的大小(不包括前8字节的RIFF和长度字段本身）
                header.fileLength = pcmSize + (44 - 8);
                header.FmtHdrLeth = 16;
                header.BitsPerSample = 16;
                header.Channels = 1;
                header.FormatTag = 0x0001;
                header.SamplesPerSec = 44100;
                // Mono 16-bit samples: 1 * 16 / 8 = 2 bytes per frame.
                header.BlockAlign = (short)(header.Channels * header.BitsPerSample / 8);
                // 2 bytes per frame at 44100 Hz gives 88200 bytes per second; e.g. 10 s of PCM is
                // 882000 bytes and the RIFF length is 882036.
                header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
                // The data chunk size is the PCM byte count; these fields have to match the
                // captured format or the WAV plays at the wrong speed.
                header.DataHdrLeth = pcmSize;

                // The header bytes are built from the fields above and written before any PCM
                // data.
                byte[] h = header.getHeader();

                assert h.length == 44; //WAV标准，头部应该是44字节
                File targetFile = new File(targetName);
                // FileOutputStream truncates an existing file, so an old WAV with the same name is
                // overwritten.
                if(!targetFile.exists()){
                    targetFile.createNewFile();
                }
                FileOutputStream targetStream = new FileOutputStream(targetFile);
                //保存头文件数据
                FileInputStream oldIn = new FileInputStream(file);
                int size = 0;
                byte[] oldBytes = new byte[1024 * 100];
                // The first read happens before the header is written; the header still goes first
                // in the file, then each chunk read.
                size = oldIn.read(oldBytes);
                // Header first, then the raw PCM is copied unchanged; errors anywhere are printed
                // and leave a partial or missing WAV.
                targetStream.write(h, 0, h.length);
                while (size!=-1){
                    targetStream.write(oldBytes,0,size);
                    size = oldIn.read(oldBytes);
                }
                targetStream.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
