// Stand-in for the ZEGO LiveRoom SDK (native libzegoliveroom.so, not available here): rooms,
// publishing, playing, mixing and join-live requests kept as in-process state; no audio or video
// is captured, sent or shown (audio recording hands out silence).
package com.zego.zegoliveroom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoResponseCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoMixStreamInfo;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One client of the live-room service. What the stand-in does:
 * <ul>
 * <li>Rooms exist in this process only (a static map that plays the service). Each instance is one
 * client (one device). Its user is the one given to the static {@link #setUser} when it calls
 * {@code loginRoom}; without a user the login fails.</li>
 * <li>{@code loginRoom} answers with the streams the room holds. {@code startPublishing} adds the
 * client's stream, {@code stopPublishing} and {@code logoutRoom} remove it, and the other members
 * of the room get {@code onStreamUpdated(2001 / 2002)}. {@code updateStreamExtraInfo} sets the
 * stream's extra info and tells the other members.</li>
 * <li>Publishing with flag 2 (mix) after {@code setMixStreamConfig} reports the mix stream with
 * {@code onMixStreamConfigUpdate(0, ...)}, and again after each {@code updateMixInputStreams}.</li>
 * <li>{@code requestJoinLive} goes to the member that logged in with role 1 (anchor) as
 * {@code onJoinLiveRequest}; its {@code respondJoinLiveReq} answers the requester. With no such
 * member, or none listening, the answer is 1 (refused).</li>
 * <li>{@code startPlayingStream} succeeds for any stream ID (music streams come from outside the
 * room): {@code onPlayStateUpdate(0)}, then {@code onVideoSizeChangedTo} with the encode size of
 * this client's config.</li>
 * <li>Camera, mic and front camera are only remembered; preview, view modes and orientation are
 * accepted and ignored. While
 * audio recording is enabled and the client is in a room, the record callback gets a frame of
 * silence (16 bit mono PCM at the asked rate) every 20 ms.</li>
 * <li>Every callback runs on the main Looper, and goes to the callback that is set when it runs,
 * so nothing arrives after {@code set...Callback(null)}.</li>
 * </ul>
 * A test plays another device with its own instance: {@code setUser(otherId, name)}, then
 * {@code loginRoom}, {@code startPublishing}, and {@code setUser} back to the app's user.
 */
public class ZegoLiveRoom {

    private static final String TAG = "ZegoLiveRoom(stand-in)";

    /** loginRoom role of the anchor (2 is audience). */
    private static final int ROLE_ANCHOR = 1;
    /** startPublishing flag: the room's streams are mixed into the stream of setMixStreamConfig. */
    private static final int FLAG_MIX_STREAM = 2;
    private static final int STREAM_ADDED = 2001;
    private static final int STREAM_DELETED = 2002;
    /** Error code for a call made in a state that does not allow it. */
    private static final int ERROR_STATE = 1;
    /** Answer to requestJoinLive when nobody in the room takes the request. */
    private static final int JOIN_REFUSED = 1;
    private static final String URL_PREFIX = "zego-stand-in.invalid/live/";
    private static final int AUDIO_FRAME_MS = 20;

    // The service: shared by all instances, guarded by LOCK.
    private static final Object LOCK = new Object();
    private static final Map<String, Room> ROOMS = new HashMap<>();
    private static final Map<Integer, JoinRequest> JOIN_REQUESTS = new HashMap<>();
    private static int sNextSeq = 1;
    private static String sUserID;
    private static String sUserName;

    private static final class Room {
        final String roomID;
        final List<ZegoLiveRoom> members = new ArrayList<>();
        /** Published streams by stream ID, in publishing order. */
        final Map<String, ZegoStreamInfo> streams = new LinkedHashMap<>();

        Room(String roomID) {
            this.roomID = roomID;
        }
    }

    private static final class JoinRequest {
        final ZegoLiveRoom requester;
        final ZegoLiveRoom anchor;
        final IZegoResponseCallback callback;

        JoinRequest(ZegoLiveRoom requester, ZegoLiveRoom anchor, IZegoResponseCallback callback) {
            this.requester = requester;
            this.anchor = anchor;
            this.callback = callback;
        }
    }

    // This client's room state, guarded by LOCK.
    private Room mRoom;
    private int mRole;
    private String mUserID;
    private String mUserName;
    private ZegoStreamInfo mPublished;
    private int mPublishFlag;
    private String mMixStreamID;
    private final Set<String> mPlaying = new HashSet<>();

    private volatile IZegoLivePublisherCallback mPublisherCallback;
    private volatile IZegoLivePlayerCallback mPlayerCallback;
    private volatile IZegoRoomCallback mRoomCallback;
    private volatile IZegoAudioRecordCallback2 mAudioRecordCallback;

    // Device settings, only remembered.
    private volatile ZegoAvConfig mAvConfig = new ZegoAvConfig(ZegoAvConfig.Level.Generic);
    private boolean mCameraEnabled = true;
    private boolean mMicEnabled = true;
    private boolean mFrontCam = true;
    private int mAudioRecordMask;
    private int mAudioRecordSampleRate;
    private Handler mAudioHandler;
    /** Hands the record callback one frame, and again 20 ms later while recording in a room. */
    private final Runnable mAudioFrame = new Runnable() {
        @Override
        public void run() {
            synchronized (LOCK) {
                if (mAudioRecordMask == 0 || mRoom == null) {
                    return;
                }
            }
            IZegoAudioRecordCallback2 callback = mAudioRecordCallback;
            if (callback != null) {
                byte[] silence = new byte[mAudioRecordSampleRate * AUDIO_FRAME_MS / 1000 * 2];
                callback.onAudioRecordCallback(silence, mAudioRecordSampleRate, 1, 16, mAudioRecordMask);
            }
            mAudioHandler.postDelayed(this, AUDIO_FRAME_MS);
        }
    };

    public ZegoLiveRoom() {
    }

    /** The user of the logins that follow, process-wide. */
    public static boolean setUser(String userID, String userName) {
        synchronized (LOCK) {
            sUserID = userID;
            sUserName = userName;
        }
        return !TextUtils.isEmpty(userID);
    }

    /**
     * appID, signKey and context are ignored and true is always returned, while the SDK uses the
     * app ID and sign key to authenticate the app with its service.
     */
    public boolean initSDK(long appID, byte[] signKey, Context context) {
        return true;
    }

    public boolean setAVConfig(ZegoAvConfig config) {
        if (config == null) {
            return false;
        }
        mAvConfig = config;
        return true;
    }

    // ---------------------------------------------------------------- callbacks

    public boolean setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {
        mPublisherCallback = callback;
        return true;
    }

    public boolean setZegoLivePlayerCallback(IZegoLivePlayerCallback callback) {
        mPlayerCallback = callback;
        return true;
    }

    public boolean setZegoRoomCallback(IZegoRoomCallback callback) {
        mRoomCallback = callback;
        return true;
    }

    public void setZegoAudioRecordCallback(IZegoAudioRecordCallback2 callback) {
        mAudioRecordCallback = callback;
    }

    // ---------------------------------------------------------------- room

    public boolean loginRoom(String roomID, int role, IZegoLoginCompletionCallback callback) {
        return loginRoom(roomID, null, role, callback);
    }

    public boolean loginRoom(String roomID, String roomName, int role, final IZegoLoginCompletionCallback callback) {
        List<Runnable> out = new ArrayList<>();
        ZegoStreamInfo[] streams = null;
        // There is no check that initSDK ran before the login, which the SDK requires; here only
        // the room ID and the user from setUser decide the result.
        synchronized (LOCK) {
            if (!TextUtils.isEmpty(roomID) && !TextUtils.isEmpty(sUserID)) {
                leaveRoomLocked(out);
                Room room = ROOMS.get(roomID);
                if (room == null) {
                    room = new Room(roomID);
                    ROOMS.put(roomID, room);
                }
                room.members.add(this);
                mRoom = room;
                mRole = role;
                mUserID = sUserID;
                mUserName = sUserName;
                streams = copyAll(room.streams.values());
            }
        }
        postAll(out);
        final int errorCode;
        final ZegoStreamInfo[] result;
        if (streams == null) {
            Log.e(TAG, "loginRoom refused: " + (TextUtils.isEmpty(roomID) ? "no room ID" : "setUser was not called"));
            errorCode = ERROR_STATE;
            result = new ZegoStreamInfo[0];
        } else {
            errorCode = 0;
            result = streams;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onLoginCompletion(errorCode, result);
                }
            }
        });
        return errorCode == 0;
    }

    public boolean logoutRoom() {
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            leaveRoomLocked(out);
        }
        postAll(out);
        return true;
    }

    // ---------------------------------------------------------------- publishing

    public boolean startPublishing(final String streamID, String title, int flag) {
        List<Runnable> out = new ArrayList<>();
        boolean ok = false;
        synchronized (LOCK) {
            if (mRoom != null && !TextUtils.isEmpty(streamID) && mPublished == null
                    && !mRoom.streams.containsKey(streamID)) {
                ZegoStreamInfo info = new ZegoStreamInfo();
                info.streamID = streamID;
                info.userID = mUserID;
                info.extraInfo = "";
                mRoom.streams.put(streamID, info);
                mPublished = info;
                mPublishFlag = flag;
                notifyOthersLocked(out, STREAM_ADDED, info);
                ok = true;
            }
        }
        final int stateCode = ok ? 0 : ERROR_STATE;
        final HashMap<String, Object> urls = ok ? streamUrls(streamID) : new HashMap<String, Object>();
        out.add(0, new Runnable() {
            @Override
            public void run() {
                IZegoLivePublisherCallback callback = mPublisherCallback;
                if (callback != null) {
                    callback.onPublishStateUpdate(stateCode, streamID, urls);
                }
            }
        });
        if (ok) {
            addMixUpdate(out);
        } else {
            Log.e(TAG, "startPublishing refused for " + streamID);
        }
        postAll(out);
        return ok;
    }

    public boolean stopPublishing() {
        List<Runnable> out = new ArrayList<>();
        boolean stopped;
        synchronized (LOCK) {
            stopped = stopPublishingLocked(out);
        }
        postAll(out);
        return stopped;
    }

    public boolean updateStreamExtraInfo(String extraInfo) {
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            if (mPublished == null) {
                return false;
            }
            mPublished.extraInfo = extraInfo == null ? "" : extraInfo;
            final ZegoStreamInfo[] changed = {copy(mPublished)};
            final String roomID = mRoom.roomID;
            for (final ZegoLiveRoom member : mRoom.members) {
                if (member != this) {
                    out.add(new Runnable() {
                        @Override
                        public void run() {
                            IZegoRoomCallback callback = member.mRoomCallback;
                            if (callback != null) {
                                callback.onStreamExtraInfoUpdated(changed, roomID);
                            }
                        }
                    });
                }
            }
        }
        postAll(out);
        return true;
    }

    /** Keys read: "mixStreamID" (the mix output); "mixStreamWidth" and "mixStreamHeight" are accepted. */
    public boolean setMixStreamConfig(Map<String, Object> config) {
        Object id = config == null ? null : config.get("mixStreamID");
        synchronized (LOCK) {
            mMixStreamID = id == null ? null : String.valueOf(id);
        }
        return id != null;
    }

    public boolean updateMixInputStreams(ZegoMixStreamInfo[] inputs) {
        List<Runnable> out = new ArrayList<>();
        addMixUpdate(out);
        postAll(out);
        return true;
    }

    // ---------------------------------------------------------------- join live

    public boolean requestJoinLive(final IZegoResponseCallback callback) {
        List<Runnable> out = new ArrayList<>();
        ZegoLiveRoom anchor = null;
        synchronized (LOCK) {
            if (mRoom != null) {
                for (ZegoLiveRoom member : mRoom.members) {
                    if (member != this && member.mRole == ROLE_ANCHOR) {
                        anchor = member;
                        break;
                    }
                }
            }
            if (anchor != null) {
                final int seq = sNextSeq++;
                JOIN_REQUESTS.put(seq, new JoinRequest(this, anchor, callback));
                final ZegoLiveRoom to = anchor;
                final String fromUserID = mUserID;
                final String fromUserName = mUserName;
                final String roomID = mRoom.roomID;
                out.add(new Runnable() {
                    @Override
                    public void run() {
                        IZegoLivePublisherCallback publisherCallback = to.mPublisherCallback;
                        if (publisherCallback != null) {
                            publisherCallback.onJoinLiveRequest(seq, fromUserID, fromUserName, roomID);
                        } else {
                            // Nobody listens on the anchor's side: refused.
                            JoinRequest request;
                            synchronized (LOCK) {
                                request = JOIN_REQUESTS.remove(seq);
                            }
                            if (request != null) {
                                answerRunnable(request.callback, JOIN_REFUSED, to.mUserID, to.mUserName).run();
                            }
                        }
                    }
                });
            }
        }
        if (anchor == null) {
            out.add(answerRunnable(callback, JOIN_REFUSED, "", ""));
        }
        postAll(out);
        return true;
    }

    /** @param rspResult 0 accepts */
    public boolean respondJoinLiveReq(int seq, int rspResult) {
        JoinRequest request;
        synchronized (LOCK) {
            request = JOIN_REQUESTS.get(seq);
            if (request == null || request.anchor != this) {
                return false;
            }
            JOIN_REQUESTS.remove(seq);
        }
        post(answerRunnable(request.callback, rspResult, mUserID, mUserName));
        return true;
    }

    // ---------------------------------------------------------------- playing

    public boolean startPlayingStream(final String streamID, View view) {
        final boolean ok;
        synchronized (LOCK) {
            ok = mRoom != null && !TextUtils.isEmpty(streamID);
            if (ok) {
                mPlaying.add(streamID);
            }
        }
        final ZegoAvConfig config = mAvConfig;
        final int width = config.getVideoEncodeResolutionWidth();
        final int height = config.getVideoEncodeResolutionHeight();
        post(new Runnable() {
            @Override
            public void run() {
                IZegoLivePlayerCallback callback = mPlayerCallback;
                if (callback == null) {
                    return;
                }
                callback.onPlayStateUpdate(ok ? 0 : ERROR_STATE, streamID);
                if (ok) {
                    callback.onVideoSizeChangedTo(streamID, width, height);
                }
            }
        });
        return ok;
    }

    public boolean stopPlayingStream(String streamID) {
        synchronized (LOCK) {
            return mPlaying.remove(streamID);
        }
    }

    public boolean setViewMode(int viewMode, String streamID) {
        return true;
    }

    // ---------------------------------------------------------------- devices

    public boolean setPreviewView(View view) {
        return true;
    }

    public boolean setPreviewViewMode(int mode) {
        return true;
    }

    public boolean startPreview() {
        return true;
    }

    public boolean stopPreview() {
        return true;
    }

    public boolean enableCamera(boolean enable) {
        mCameraEnabled = enable;
        return true;
    }

    public boolean enableMic(boolean enable) {
        mMicEnabled = enable;
        return true;
    }

    public boolean setFrontCam(boolean front) {
        mFrontCam = front;
        return true;
    }

    public boolean setAppOrientation(int rotation) {
        return true;
    }

    /** A nonzero mask starts the frames of silence (see the class comment); 0 stops them. */
    public boolean enableSelectedAudioRecord(int mask, int sampleRate) {
        synchronized (LOCK) {
            mAudioRecordMask = mask;
            mAudioRecordSampleRate = sampleRate;
        }
        if (mAudioHandler == null) {
            mAudioHandler = new Handler(Looper.getMainLooper());
        }
        mAudioHandler.removeCallbacks(mAudioFrame);
        if (mask != 0 && sampleRate > 0) {
            mAudioHandler.post(mAudioFrame);
        }
        return true;
    }

    // ---------------------------------------------------------------- internals

    /** Leaves the room: the own stream goes, open join requests end. Needs LOCK. */
    private void leaveRoomLocked(List<Runnable> out) {
        if (mRoom == null) {
            return;
        }
        stopPublishingLocked(out);
        Iterator<JoinRequest> it = JOIN_REQUESTS.values().iterator();
        while (it.hasNext()) {
            JoinRequest request = it.next();
            if (request.requester == this) {
                it.remove();
            } else if (request.anchor == this) {
                it.remove();
                out.add(answerRunnable(request.callback, JOIN_REFUSED, mUserID, mUserName));
            }
        }
        mRoom.members.remove(this);
        if (mRoom.members.isEmpty()) {
            ROOMS.remove(mRoom.roomID);
        }
        mRoom = null;
        mPlaying.clear();
    }

    /** Needs LOCK. */
    private boolean stopPublishingLocked(List<Runnable> out) {
        if (mPublished == null) {
            return false;
        }
        mRoom.streams.remove(mPublished.streamID);
        notifyOthersLocked(out, STREAM_DELETED, mPublished);
        mPublished = null;
        return true;
    }

    /** Tells the other members of the room that a stream was added or deleted. Needs LOCK. */
    private void notifyOthersLocked(List<Runnable> out, final int type, ZegoStreamInfo info) {
        final String roomID = mRoom.roomID;
        for (final ZegoLiveRoom member : mRoom.members) {
            if (member == this) {
                continue;
            }
            final ZegoStreamInfo[] list = {copy(info)};
            out.add(new Runnable() {
                @Override
                public void run() {
                    IZegoRoomCallback callback = member.mRoomCallback;
                    if (callback != null) {
                        callback.onStreamUpdated(type, list, roomID);
                    }
                }
            });
        }
    }

    /** While publishing with the mix flag and a mix stream set, reports the mix stream. */
    private void addMixUpdate(List<Runnable> out) {
        final String mixStreamID;
        synchronized (LOCK) {
            if (mPublished == null || mPublishFlag != FLAG_MIX_STREAM || mMixStreamID == null) {
                return;
            }
            mixStreamID = mMixStreamID;
        }
        final HashMap<String, Object> urls = streamUrls(mixStreamID);
        out.add(new Runnable() {
            @Override
            public void run() {
                IZegoLivePublisherCallback callback = mPublisherCallback;
                if (callback != null) {
                    callback.onMixStreamConfigUpdate(0, mixStreamID, urls);
                }
            }
        });
    }

    private static Runnable answerRunnable(final IZegoResponseCallback callback, final int result,
                                           final String fromUserID, final String fromUserName) {
        return new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onResponse(result, fromUserID, fromUserName);
                }
            }
        };
    }

    /**
     * The addresses a stream would be served at. Nothing serves them: the host is in the reserved
     * ".invalid" domain.
     */
    private static HashMap<String, Object> streamUrls(String streamID) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("rtmpList", new String[]{"rtmp://" + URL_PREFIX + streamID});
        info.put("hlsList", new String[]{"http://" + URL_PREFIX + streamID + ".m3u8"});
        info.put("flvList", new String[]{"http://" + URL_PREFIX + streamID + ".flv"});
        return info;
    }

    private static ZegoStreamInfo copy(ZegoStreamInfo info) {
        ZegoStreamInfo copy = new ZegoStreamInfo();
        copy.streamID = info.streamID;
        copy.userID = info.userID;
        copy.extraInfo = info.extraInfo;
        return copy;
    }

    private static ZegoStreamInfo[] copyAll(Collection<ZegoStreamInfo> infos) {
        ZegoStreamInfo[] list = new ZegoStreamInfo[infos.size()];
        int i = 0;
        for (ZegoStreamInfo info : infos) {
            list[i++] = copy(info);
        }
        return list;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postAll(List<Runnable> runnables) {
        for (Runnable runnable : runnables) {
            post(runnable);
        }
    }
}
