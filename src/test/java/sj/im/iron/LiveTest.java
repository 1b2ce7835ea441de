/*
 * Runs live-room scenarios from end to end. signIn brings up home and the IM login, group and
 * openChat set up a group chat, and each test then drives the strip, AnchorActivity,
 * AudienceActivity or SongListActivity by taps. Along the way it checks the IM frames the peer
 * receives and the room state seen by Device instances. Activities are built by start, which
 * records each controller in STARTED so that drain can destroy them in reverse order after the
 * test. The app's own startActivity calls are recorded by Robolectric and replayed through
 * nextController. Because the main looper advances only when Screens runs it, every wait polls
 * through waitFor or frame. Reflection reads private state of ZegoLiveRoom, AnchorActivity and
 * ApiModule.
 */
package sj.im.iron;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.entity.AuxData;
import com.zego.zegoliveroom.entity.ZegoMixStreamInfo;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoStreamQuality;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;

import sj.im.iron.data.api.ApiManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.api.ApiService;
import sj.im.iron.im.ChatActivity;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMLive;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.Users;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.widget.WaitDialog;
import sj.im.iron.zego.ZegoApiManager;
import sj.im.iron.zego.activity.AnchorActivity;
import sj.im.iron.zego.activity.AudienceActivity;
import sj.im.iron.zego.activity.SongListActivity;
import sj.im.iron.zego.lrc.Lyric;
import sj.im.iron.zego.widget.LiveView;
import sj.im.iron.zego.widget.VLContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The live room of a group, from the chat's strip through the anchor and audience screens,
 * against the IM stand-in (another member is an ImPeer) and the Zego stand-in (the other member's
 * phone is a second Zego client in this process, see {@link Device}).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    /**
     * Phone number of the app's user in every test. signIn reuses it, so each test signs the same
     * user in again.
     */
    private static final String ME = "13900050001";

    /**
     * Set by signIn and read by group, by Device and by several assertions, so signIn must run
     * first in each test.
     */
    private static Users.User me;

    // ---------------------------------------------------------------- helpers

    /** Polls (running the main looper 20 ms a step) until the condition holds, at most 6 s. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        Screens.waitFor(what, 6000, 20, condition);
    }

    /** The next (module, command) frame that reaches the peer, while the app's main looper runs. */
    private static ImPeer.Frame frame(ImPeer peer, int module, int command) throws Exception {
        // peer.next blocks, so it runs on a pool thread while this thread keeps running the main
        // looper. Blocking here instead would stall any app work the frame depends on.
        CompletableFuture<ImPeer.Frame> next = CompletableFuture.supplyAsync(() -> {
            try {
                return peer.next(module, command);
            } catch (Exception e) {
                // Wraps the checked exception so that supplyAsync can carry it. get later hands it
                // back wrapped in an ExecutionException.
                throw new CompletionException(e);
            }
        });
        // next gives up after 5 s and waitFor after 6 s, so a missing frame normally shows up as
        // the AssertionError from next rather than a timeout here.
        waitFor("a frame for the peer", next::isDone);
        try {
            return next.get();
        } catch (ExecutionException e) {
            // Rethrows the peer's own failure, such as its no-frame message, instead of the
            // wrapper.
            throw new AssertionError(e.getCause());
        }
    }

    /** A tap; the debounced listeners take the next one only after the looper ran. */
    private static void click(View view) {
        view.performClick();
        Screens.idle(0);
    }

    /** Every screen a test started, so that it ends them as the system would. */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup drives create, start, postCreate, resume and visible, so the screen is fully shown
        // before the test touches it.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        Screens.idle(0);
        return controller;
    }

    /**
     * Ends the test's screens (so none of them hears the next test's events), then lets the last
     * pushes reach the main looper: EventBus's main poster waits for its queued message, and so do
     * the debounced listeners.
     */
    @After
    public void drain() throws InterruptedException {
        // Reversed so the screen started last, normally the one on top, is ended first, as the
        // system unwinds a back stack.
        Collections.reverse(STARTED);
        for (ActivityController<?> controller : STARTED) {
            // Screens a test has already destroyed itself, as leaveTheRoom does, are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        STARTED.clear();
        // Five rounds of a real 100 ms sleep followed by a looper run let pushes from other
        // threads arrive and be delivered before the next test starts.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            Screens.idle(0);
        }
    }

    /** The app's user, logged in, at home (which starts the IM connection). */
    private static void signIn() throws InterruptedException {
        me = Session.signIn(ME, "我", 0);
        start(MainActivity.class, new Intent());
        // Returns only once the server sees the user online, so every test can assume a live IM
        // connection.
        Session.awaitIm(me.id);
    }

    /** Waits for the next activity the app starts, and starts it with the app's intent. */
    private static <T extends Activity> ActivityController<T> nextController(Class<T> cls) throws InterruptedException {
        // The app may start the activity from a callback that runs later on the looper, so the
        // test polls instead of reading the intent at once.
        waitFor("an activity to start", () ->
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if the app started a different screen than the one the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The recorded intent is replayed into a real controller, so the new screen receives the
        // extras the app put in.
        return start(cls, intent);
    }

    private static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
        return nextController(cls).get();
    }

    private static void assertNoActivityStarts() throws InterruptedException {
        // A real sleep lets other threads deliver anything pending, and the looper then runs it,
        // before the test asserts that nothing was started.
        Thread.sleep(300);
        Screens.idle(100);
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /** A new group of the app's user and the others; its chat opened as home opens it. */
    private static ChatActivity openChat(Groups.Group g) {
        // Granted up front so that the chat and live screens never stop at a permission request.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Bundle data = new Bundle();
        // Builds the same extras home puts on the chat intent, as HomeTest observes them: a
        // SimpleGroupInfo under "data" and the unread count under "count".
        data.putSerializable("data", RESTGroup.SimpleGroupInfo.newBuilder().setGroupId(g.id).setName(g.name).build());
        data.putInt("count", 0);
        return start(ChatActivity.class, new Intent().putExtras(data)).get();
    }

    private static Groups.Group group(Users.User... others) {
        // The name carries nanoTime mod 10000, so groups made in one run get different names.
        Groups.Group g = Groups.create(me.id, "直播群" + System.nanoTime() % 10000);
        // Each given user joins as a plain member. The app's user is the creator.
        for (Users.User u : others) {
            g.addMember(u.id, Groups.ROLE_MEMBER);
        }
        return g;
    }

    /** The strip: a first tap slides it out, a second asks, and the dialog's OK goes on. */
    private static void tapStripAndConfirm(ChatActivity chat) {
        click(chat.findViewById(R.id.rl_mic_line));
        // The pause between the taps lets the slide-out and the click debounce finish, so the
        // second tap is taken.
        Screens.idle(100);
        click(chat.findViewById(R.id.rl_mic_line));
        Screens.idle(100);
        // OK is looked up on whichever dialog was shown last, so the second tap must have opened
        // the confirmation.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok));
    }

    /** Going live as the app's user: the chat's strip, the (9,1) grant, the anchor screen publishing. */
    private static ActivityController<AnchorActivity> goLive(ChatActivity chat, ImPeer peer) throws Exception {
        tapStripAndConfirm(chat);
        // The grant is seen from the peer's side: the server pushes (9,7) to the other member with
        // status 1 and the app's user as anchor.
        IMLive.MBIMLiveStatusPush status = IMLive.MBIMLiveStatusPush.parseFrom(frame(peer, 9, 7).body);
        assertEquals(1, status.getStatusValue());
        assertEquals(me.id, status.getAnchor());
        // The anchor screen comes from the app's own startActivity and is replayed here. Its
        // single tile is the app user's own preview.
        ActivityController<AnchorActivity> anchor = nextController(AnchorActivity.class);
        waitFor("the anchor's own tile", () -> tiles(anchor.get(), R.id.container).size() == 1);
        return anchor;
    }

    /** The group's Zego room, as another member's phone learns it: (9,5) on its IM connection. */
    private static String room(ImPeer peer, Groups.Group g) throws Exception {
        // Any member may ask. The (9,6) reply carries the room key a Device logs in with.
        peer.send(9, 5, null, IMLive.MBIMPduLiveStatusReq.newBuilder().setGroupId(g.id).build());
        return IMLive.MBIMPduLiveStatusResp.parseFrom(frame(peer, 9, 6).body).getRoomKey();
    }

    private static List<LiveView> tiles(Activity activity, int containerId) {
        ViewGroup container = activity.findViewById(containerId);
        List<LiveView> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // Every child of the container is expected to be a LiveView. Any other kind of child
            // would make the cast throw.
            out.add((LiveView) container.getChildAt(i));
        }
        return out;
    }

    /**
     * Matches on the ID a LiveView reports. For a playing mix, the tests look the tile up by the
     * mix stream ID. Returns null when there is no such tile, which the tests use to wait for a
     * tile to appear or vanish.
     */
    private static LiveView tile(Activity activity, int containerId, String userId) {
        for (LiveView v : tiles(activity, containerId)) {
            if (v.getUserId().equals(userId)) {
                return v;
            }
        }
        return null;
    }

    private static String count(LiveView tile) {
        return ((TextView) tile.findViewById(R.id.tv_count)).getText().toString();
    }

    private static List<String> danmaku(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row of the danmaku list is a bare TextView, and only laid-out rows are read.
            out.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return out;
    }

    /**
     * Reads a private boolean of the app's ZegoLiveRoom instance, so the effect of a switch can be
     * checked with no public getter.
     */
    private static boolean zegoFlag(String name) throws Exception {
        Field f = ZegoLiveRoom.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(ZegoApiManager.getInstance().getZegoLiveRoom());
    }

    private static String toast() {
        // Gives an empty string when no toast has been shown yet, so comparisons never meet null.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Another member's phone in the live room: its own Zego client. The stand-in's rooms live in
     * this process, and its user is process-wide, so the app's user is set back after the login.
     * As anchor it accepts join requests and names its mix in its stream's extra info, as
     * AnchorActivity does.
     */
    private static final class Device implements IZegoRoomCallback, IZegoLivePublisherCallback {
        /**
         * Each Device has its own ZegoLiveRoom, separate from the app's instance inside
         * ZegoApiManager.
         */
        final ZegoLiveRoom zego = new ZegoLiveRoom();
        final Users.User user;
        final long groupId;
        final String room;
        /** the other members' streams, by stream ID → extra info */
        final HashMap<String, String> streams = new HashMap<>();
        /**
         * Set by publish; null until the first publish.
         */
        String streamId;
        /**
         * The answer this Device gives to join requests when it is the anchor. Tests set it to
         * false to see a refusal.
         */
        boolean accept = true;

        Device(Users.User user, Groups.Group g, String room, int role) {
            this.user = user;
            this.groupId = g.id;
            this.room = room;
            zego.setZegoRoomCallback(this);
            zego.setZegoLivePublisherCallback(this);
            ZegoLiveRoom.setUser(String.valueOf(user.id), user.name);
            // The login callback seeds streams with whatever the room already holds. Later changes
            // arrive through onStreamUpdated and onStreamExtraInfoUpdated.
            zego.loginRoom(room, role, (code, list) -> {
                for (ZegoStreamInfo info : list) {
                    streams.put(info.streamID, info.extraInfo);
                }
            });
            ZegoLiveRoom.setUser(String.valueOf(me.id), me.name);
            // Runs the main looper once, so anything the login posted there is handled before the
            // Device is used.
            Screens.idle(0);
        }

        Device publish(boolean mix) {
            // Stream IDs take the form userId_groupId_nanoTime, so every publish gets a new ID.
            streamId = user.id + "_" + groupId + "_" + System.nanoTime();
            if (mix) {
                // The mix ID is "mix-" plus the stream ID. Tests rebuild it the same way to find
                // the audience's mix tile.
                zego.setMixStreamConfig(Collections.singletonMap("mixStreamID", "mix-" + streamId));
            }
            zego.startPublishing(streamId, "", mix ? 2 : 0);
            Screens.idle(0);
            return this;
        }

        @Override
        public void onStreamUpdated(int type, ZegoStreamInfo[] list, String roomID) {
            for (ZegoStreamInfo info : list) {
                // Type 2001 adds or replaces the entry, and every other type removes it.
                if (type == 2001) {
                    streams.put(info.streamID, info.extraInfo);
                } else {
                    streams.remove(info.streamID);
                }
            }
        }

        @Override
        public void onStreamExtraInfoUpdated(ZegoStreamInfo[] list, String roomID) {
            for (ZegoStreamInfo info : list) {
                streams.put(info.streamID, info.extraInfo);
            }
        }

        @Override
        public void onMixStreamConfigUpdate(int errorCode, String mixStreamID, HashMap<String, Object> info) {
            // Announces the mix in the extra info as a JSON object with a mixStreamID key. That is
            // the text goLive_publishesAMixThatOthersWatchAndJoin searches the app anchor's extra
            // info for, and what the audience screen meets when this Device is anchor.
            zego.updateStreamExtraInfo("{\"mixStreamID\":\"" + mixStreamID + "\"}");
        }

        @Override
        public void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
            // Answers 0 while accept is true and 1 otherwise.
            zego.respondJoinLiveReq(seq, accept ? 0 : 1);
        }

        /**
         * Required by the interfaces; these events are ignored.
         */
        @Override
        public void onKickOut(int reason, String roomID) {
        }

        @Override
        public void onDisconnect(int errorCode, String roomID) {
        }

        @Override
        public void onRecvCustomCommand(String userID, String userName, String content, String roomID) {
        }

        @Override
        public void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> info) {
        }

        @Override
        public void onPublishQualityUpdate(String streamID, ZegoStreamQuality quality) {
        }

        @Override
        public AuxData onAuxCallback(int dataLen) {
            return null;
        }

        @Override
        public void onCaptureVideoSizeChangedTo(int width, int height) {
        }
    }

    /** The other member goes live: (9,1) on its IM connection and publishing with a mix on its phone. */
    private static Device peerGoesLive(ImPeer peer, Groups.Group g) throws Exception {
        // The stream ID "s" and status 0 are sent as given. The (9,2) answer must carry status 0
        // before the Device logs in and publishes.
        peer.send(9, 1, null, IMLive.MBIMPduLiveApplyReq.newBuilder().setGroupId(g.id)
                .setStreamId("s").setStatusValue(0).build());
        assertEquals(0, IMLive.MBIMPduLiveApplyResp.parseFrom(frame(peer, 9, 2).body).getStatusValue());
        // Logs in with role 1, unlike the watching Devices' role 2, and publishes with a mix.
        return new Device(peer.user, g, room(peer, g), 1).publish(true);
    }

    // ---------------------------------------------------------------- jobs

    /** The strip, going live, publishing with a mix that names the others on the mic. */
    @Test
    public void goLive_publishesAMixThatOthersWatchAndJoin() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050002", "小王", 0)) {
            Groups.Group g = group(peer.user);
            ChatActivity chat = openChat(g);
            View more = chat.findViewById(R.id.tv_line_right);
            // A single tap only slides the strip out and shows the more button. No dialog appears
            // yet.
            click(chat.findViewById(R.id.rl_mic_line));
            assertEquals("发起视频连麦", ((TextView) chat.findViewById(R.id.tv_line_left)).getText().toString());
            assertEquals(View.VISIBLE, more.getVisibility());
            // The strip is expected to close on its own. The real 3 s sleep lets that time pass
            // before waitFor runs the looper.
            Thread.sleep(3000);
            waitFor("the strip to close by itself", () -> more.getVisibility() == View.GONE);
            AnchorActivity anchor = goLive(chat, peer).get();
            assertEquals(String.valueOf(me.id), tiles(anchor, R.id.container).get(0).getUserId());

            // the other member's phone sees the stream and its mix, and joins the mic
            Device phone = new Device(peer.user, g, room(peer, g), 2);
            // The mix ID must start with "mix-", the app user's ID and an underscore, the same
            // prefix the anchor's stream ID carries.
            waitFor("the mix in the extra info", () -> phone.streams.size() == 1
                    && phone.streams.values().iterator().next().contains("\"mixStreamID\":\"mix-" + me.id + "_"));
            // A one-element array lets the lambda store the result. -1 means no answer yet.
            int[] answer = {-1};
            phone.zego.requestJoinLive((result, from, name) -> answer[0] = result);
            // Waits for 0, the value a Device answers with when it accepts. Here the app's anchor
            // screen is the one answering.
            waitFor("the anchor's answer", () -> answer[0] == 0);
            phone.publish(false);
            waitFor("the member's tile", () -> tile(anchor, R.id.container, String.valueOf(peer.user.id)) != null);
            // The member's ID appearing in the anchor stream's extra info shows that the app
            // rebuilt its mix with the new input.
            waitFor("the member in the mix's user list", () ->
                    phone.streams.values().iterator().next().contains(String.valueOf(peer.user.id)));
        }
    }

    /**
     * Another member goes live, the strip says so; the app watches the mix,
     * joins the mic (the grant does not open an anchor screen), leaves it, and sees the end.
     */
    @Test
    public void watch_joinAndLeaveTheMic_untilTheLiveEnds() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050003", "老李", 0)) {
            Groups.Group g = group(peer.user);
            ChatActivity chat = openChat(g);
            TextView strip = chat.findViewById(R.id.tv_line_left);
            // The peer goes live before anything happens on the app's side, so the strip can learn
            // of it only through the push.
            Device anchorPhone = peerGoesLive(peer, g);
            waitFor("the live push", () -> strip.getText().toString().equals("正在视频连麦"));

            tapStripAndConfirm(chat);
            // Another member is live, so confirming opens the audience screen rather than an
            // anchor screen.
            AudienceActivity audience = next(AudienceActivity.class);
            String mix = "mix-" + anchorPhone.streamId;
            // The mix plays in a tile named by the mix stream ID. dianZanContainer holds one tile
            // for each person on the mic, here only the anchor.
            waitFor("the mix playing", () -> tile(audience, R.id.container, mix) != null);
            assertEquals(1, tiles(audience, R.id.dianZanContainer).size());
            assertEquals(String.valueOf(peer.user.id), tiles(audience, R.id.dianZanContainer).get(0).getUserId());

            // Joining the mic: once the anchor Device accepts and the app publishes, the app's one
            // stream appears in the anchor's map.
            click(audience.findViewById(R.id.rl_line));
            waitFor("my stream in the room", () -> anchorPhone.streams.size() == 1);
            assertEquals(View.VISIBLE, audience.findViewById(R.id.ll_xiamai).getVisibility());
            // On the mic the app plays the members' own streams instead of the mix, so the mix
            // tile is gone and both user tiles are there.
            assertNull(tile(audience, R.id.container, mix));
            assertTrue(tile(audience, R.id.container, String.valueOf(me.id)) != null);
            assertTrue(tile(audience, R.id.container, String.valueOf(peer.user.id)) != null);
            assertNoActivityStarts();

            // Leaving the mic removes the app's stream from the room and brings the mix tile back.
            click(audience.findViewById(R.id.ll_xiamai));
            waitFor("my stream gone", () -> anchorPhone.streams.isEmpty());
            assertEquals(View.GONE, audience.findViewById(R.id.ll_xiamai).getVisibility());
            assertTrue(tile(audience, R.id.container, mix) != null);

            // Logging the anchor Device out of the room is what ends the live for the audience
            // screen.
            anchorPhone.zego.logoutRoom();
            waitFor("the end dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog end = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) end.findViewById(android.R.id.message)).getText().toString().contains("直播已经结束"));
            end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle(0);
            assertTrue(audience.isFinishing());
        }
    }

    /**
     * The screen clip and the mic's refusals: a 10 s clip (consent, sound, toasts, media scan); no mic while
     * recording; a refused request; no ninth stream.
     */
    @Test
    public void screenClip_andTheMicRefusals() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050004", "阿强", 0)) {
            Groups.Group g = group(peer.user);
            ChatActivity chat = openChat(g);
            Device anchorPhone = peerGoesLive(peer, g);
            tapStripAndConfirm(chat);
            AudienceActivity audience = next(AudienceActivity.class);
            waitFor("the mix playing", () -> tile(audience, R.id.container, "mix-" + anchorPhone.streamId) != null);

            // The record button asks for screen-capture consent through startActivityForResult,
            // and allowCapture answers it.
            click(audience.findViewById(R.id.rl_record));
            allowCapture(audience);
            assertEquals("已经开始录屏", toast());

            // While a clip is recording, a mic request is refused with a toast.
            click(audience.findViewById(R.id.rl_line));
            assertEquals("录屏中!连麦请先结束录屏", toast());
            // Runs the looper 10 s ahead so the 10 s clip comes to its end.
            Screens.idle(10000);
            assertEquals("录屏已经结束", toast());
            // The clip's path must match record- followed by two numbers joined by x, another
            // number and an optional -mix suffix, with .mp4. The file must also exist on disk.
            waitFor("the clip in the media scan", () -> {
                for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
                            && i.getData().getPath().matches(".*/record-\\d+x\\d+-\\d+(-mix)?\\.mp4")) {
                        return new File(i.getData().getPath()).exists();
                    }
                }
                return false;
            });

            // From here on the anchor Device refuses join requests.
            anchorPhone.accept = false;
            click(audience.findViewById(R.id.rl_line));
            waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                    .equals(audience.getString(R.string.your_request_has_been_denied)));
            ShadowDialog.getLatestDialog().dismiss();
            // A refused request leaves no stream of the app's in the room.
            assertTrue(anchorPhone.streams.isEmpty());

            // Seven more publishers plus the anchor make eight on the mic, which the app treats as
            // full.
            for (int i = 0; i < 7; i++) {
                new Device(Users.getOrCreate("1390005010" + i), g, anchorPhone.room, 2).publish(false);
            }
            waitFor("eight on the mic", () -> tiles(audience, R.id.dianZanContainer).size() == 8);
            click(audience.findViewById(R.id.rl_line));
            // With eight on the mic the app refuses by toast on its own, and the leave-mic control
            // stays hidden.
            assertEquals("同时连麦人数已经最大", toast());
            Screens.idle(100);
            assertEquals(View.GONE, audience.findViewById(R.id.ll_xiamai).getVisibility());
        }
    }

    /** The screen-capture consent the record button asks for, granted. */
    private static void allowCapture(Activity activity) {
        // Takes the consent intent the record button started for a result.
        Intent consent = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Binder token = new Binder();
        // The granted result carries a Binder that answers for the IMediaProjection interface,
        // stored under the extra name the platform reads back.
        token.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        Bundle granted = new Bundle();
        granted.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // Delivers RESULT_OK with that extra to the activity, as the consent screen would.
        Shadows.shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(granted));
    }

    /** The screen clip on the anchor's screen, stopped by hand: the clip's WAV holds every audio frame recorded. */
    @Test
    public void anchorClip_keepsTheWholeAudio() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050008", "阿杰", 0)) {
            AnchorActivity anchor = goLive(openChat(group(peer.user)), peer).get();
            click(anchor.findViewById(R.id.rl_record));
            allowCapture(anchor);
            assertEquals("已经开始录屏", toast());
            // counts what the SDK hands the app's record callback
            ZegoLiveRoom zego = ZegoApiManager.getInstance().getZegoLiveRoom();
            Field f = ZegoLiveRoom.class.getDeclaredField("mAudioRecordCallback");
            f.setAccessible(true);
            // Keeps the app's callback so that the wrapper below can count the bytes and still
            // forward every frame to it.
            IZegoAudioRecordCallback2 app = (IZegoAudioRecordCallback2) f.get(zego);
            long[] recorded = {0};
            // The wrapper replaces the private field, so every frame reaches it first. data.length
            // counts bytes, not frames.
            f.set(zego, (IZegoAudioRecordCallback2) (data, rate, channels, bits, type) -> {
                recorded[0] += data.length;
                app.onAudioRecordCallback(data, rate, channels, bits, type);
            });
            // One second of looper time lets audio frames flow into the recording.
            Screens.idle(1000);

            // Tapped without running the looper afterwards. The toast and the file are checked
            // right away.
            anchor.findViewById(R.id.rl_record).performClick();
            assertEquals("录屏已经结束", toast());
            // Exactly one WAV must exist in external storage, the one this clip wrote.
            File[] wav = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".wav"));
            assertEquals(1, wav.length);
            assertTrue(recorded[0] > 0);
            // The file must be exactly 44 bytes longer than all the bytes the callback received,
            // so every recorded byte reached the WAV.
            assertEquals(44 + recorded[0], wav[0].length());
        }
    }

    /** On the anchor's screen: danmaku both ways, likes both ways, my devices. */
    @Test
    public void danmakuLikesAndMyDevices() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050005", "小红", 0)) {
            Groups.Group g = group(peer.user);
            AnchorActivity anchor = goLive(openChat(g), peer).get();

            click(anchor.findViewById(R.id.btn_danmu));
            assertEquals(View.VISIBLE, anchor.findViewById(R.id.rl_danmu).getVisibility());
            EditText input = anchor.findViewById(R.id.et_danmu);
            // A send with an empty input comes first. The next (9,11) the peer gets must still be
            // the real text, so the empty send produced no frame.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            input.setText("大家好");
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            // The input is cleared after a send that went out.
            assertEquals("", input.getText().toString());
            assertEquals("大家好", IMLive.MBIMPduLiveDanmakuPush.parseFrom(frame(peer, 9, 11).body).getContent());
            // The peer's (9,9) reaches the anchor and is listed after the anchor's own message.
            peer.send(9, 9, null, IMLive.MBIMPduLiveDanmakuSendReq.newBuilder().setGroupId(g.id).setContent("欢迎欢迎").build());
            waitFor("the danmaku list", () -> danmaku(anchor).equals(Arrays.asList("大家好", "欢迎欢迎")));

            Device phone = new Device(peer.user, g, room(peer, g), 2);
            // The member publishes from the join callback whatever the result, so the anchor's
            // acceptance is not checked here.
            phone.zego.requestJoinLive((result, from, name) -> phone.publish(false));
            String peerId = String.valueOf(peer.user.id);
            waitFor("the member's tile", () -> tile(anchor, R.id.container, peerId) != null);
            // A like on the member's tile counts up locally at once and pushes (9,31) to the
            // member, carrying the liked user and a count of 1.
            click(tile(anchor, R.id.container, peerId).findViewById(R.id.rl_dianzan));
            assertEquals("1", count(tile(anchor, R.id.container, peerId)));
            IMLive.MBIMLiveLikePush like = IMLive.MBIMLiveLikePush.parseFrom(frame(peer, 9, 31).body);
            assertEquals(peer.user.id, like.getLikeUserId());
            assertEquals(1, like.getLikeNum());
            // Two likes from the peer for the app's user must show as 2 on the app's own tile.
            peer.send(9, 29, null, IMLive.MBIMPduLiveLikeSendReq.newBuilder().setGroupId(g.id).setLikeUserId(me.id).build());
            peer.send(9, 29, null, IMLive.MBIMPduLiveLikeSendReq.newBuilder().setGroupId(g.id).setLikeUserId(me.id).build());
            waitFor("my likes", () -> count(tile(anchor, R.id.container, String.valueOf(me.id))).equals("2"));
            // back on the mic, the member's new tile asks for its count
            phone.zego.stopPublishing();
            waitFor("the member's tile gone", () -> tile(anchor, R.id.container, peerId) == null);
            phone.publish(false);
            waitFor("the member's count", () -> tile(anchor, R.id.container, peerId) != null
                    && count(tile(anchor, R.id.container, peerId)).equals("1"));
            // my own tile holds my switches; the member's tile has none
            LiveView mine = tile(anchor, R.id.container, String.valueOf(me.id));
            assertEquals(View.GONE, tile(anchor, R.id.container, peerId).findViewById(R.id.cb_mic).getVisibility());
            // Each switch is flipped once. The reflected flags and ZegoApiManager's camera status
            // show the effect, and the own preview is hidden with the camera.
            click(mine.findViewById(R.id.cb_mic));
            click(mine.findViewById(R.id.cb_video));
            click(mine.findViewById(R.id.cb_front));
            assertFalse(zegoFlag("mMicEnabled"));
            assertFalse(zegoFlag("mCameraEnabled"));
            assertFalse(ZegoApiManager.getInstance().getCameraStatus());
            assertEquals(View.GONE, mine.getTextureView().getVisibility());
            // After one tap on cb_front, mFrontCam reads false.
            assertFalse(zegoFlag("mFrontCam"));
            // Only mic and video are switched back. The camera facing is left as it is.
            click(mine.findViewById(R.id.cb_mic));
            click(mine.findViewById(R.id.cb_video));
            assertTrue(zegoFlag("mMicEnabled"));
            assertTrue(zegoFlag("mCameraEnabled"));
        }
    }

    /** Six on the anchor's mic: the mix puts two halves on top; a grid built in code fills the screen. */
    @Test
    public void sixOnTheMic_layouts() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050009", "小六", 0)) {
            Groups.Group g = group(peer.user);
            AnchorActivity anchor = goLive(openChat(g), peer).get();
            String room = room(peer, g);
            // Five more publishers beside the app's user make six inputs in the anchor's mix.
            for (int i = 0; i < 5; i++) {
                new Device(Users.getOrCreate("1390005011" + i), g, room, 2).publish(false);
            }
            waitFor("six tiles", () -> tiles(anchor, R.id.container).size() == 6);
            // Mix regions are in encoded-video pixels, so the expected rectangles come from the
            // encode resolution.
            int w = ZegoApiManager.getInstance().getZegoAvConfig().getVideoEncodeResolutionWidth();
            int h = ZegoApiManager.getInstance().getZegoAvConfig().getVideoEncodeResolutionHeight();
            List<ZegoMixStreamInfo> mix = mix(anchor);
            assertEquals(6, mix.size());
            // The first two inputs share the top row of height h/3: the left half, then the right
            // half.
            assertEquals(Arrays.asList(0, 0, w / 2, h / 3), region(mix.get(0)));
            assertEquals(Arrays.asList(w / 2, 0, w, h / 3), region(mix.get(1)));

            // A VLContainer built directly with three tiles, outside the anchor's layout, so its
            // layout rule is checked on its own.
            VLContainer grid = new VLContainer(anchor);
            List<LiveView> lives = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                lives.add(new LiveView(anchor, "tile" + i, g.id, true));
                grid.addView(lives.get(i));
            }
            grid.setVlList(lives);
            // The bounds given are 480 by 800, but the expectation is in phone-screen units. With
            // three tiles, the third spans the full screen width across the bottom half.
            grid.layout(0, 0, 480, 800);
            int phoneW = DisplatUtils.getPhoneWidth(anchor);
            int phoneH = DisplatUtils.getPhoneHeight(anchor);
            assertEquals(Arrays.asList(0, phoneH / 2, phoneW, phoneH), Arrays.asList(lives.get(2).getLeft(),
                    lives.get(2).getTop(), lives.get(2).getRight(), lives.get(2).getBottom()));
        }
    }

    private static List<Integer> region(ZegoMixStreamInfo info) {
        return Arrays.asList(info.left, info.top, info.right, info.bottom);
    }

    /**
     * The anchor picks a song (list, search, pick), both get its lyrics, it stops; then the
     * other member sings: the app shows those lyrics, locks its button, and a pick meanwhile is refused.
     */
    @Test
    public void pickASong_bothGetTheLyrics_thenStop() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050006", "阿美", 0)) {
            Groups.Group g = group(peer.user);
            AnchorActivity anchor = goLive(openChat(g), peer).get();

            click(anchor.findViewById(R.id.rl_sing));
            SongListActivity songs = next(SongListActivity.class);
            RecyclerView list = songs.findViewById(R.id.recyclerView);
            BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
            // Before any search, the full list holds six songs.
            waitFor("the song list", () -> adapter.getData().size() == 6);
            // typed quickly: the reply for "星" comes late and adds nothing to the rows of "星星"
            ((EditText) songs.findViewById(R.id.et_search)).setText("星");
            ((EditText) songs.findViewById(R.id.et_search)).setText("星星");
            waitFor("the search", () -> adapter.getData().size() == 1 && list.getChildCount() > 0);
            // The pause lets the late reply for the first character arrive. The row count must
            // still be 1 afterwards.
            Thread.sleep(300);
            Screens.idle(100);
            assertEquals(1, adapter.getData().size());
            click(list.getChildAt(0).findViewById(R.id.btn_song));
            // Picking a song finishes the song list.
            waitFor("the pick", songs::isFinishing);

            // The START push (9,23) carries the song name and a lyrics URL. The URL is fetched
            // over HTTP to check what it serves.
            IMLive.MBIMLiveRequestSongStatusPush start = IMLive.MBIMLiveRequestSongStatusPush.parseFrom(frame(peer, 9, 23).body);
            assertEquals(IMCommandTypes.MBIMLiveRequestSongStatus.START, start.getStatus());
            assertEquals("星星点灯", start.getSongName());
            try (InputStream in = new URL(start.getLrcUrl()).openStream()) {
                assertTrue(new String(readAll(in), "UTF-8").contains("抬头看见满天星星"));
            }
            waitFor("my lyrics", () -> lyrics(anchor).contains("抬头看见满天星星"));
            assertEquals(View.VISIBLE, anchor.findViewById(R.id.ll_lrc).getVisibility());
            assertEquals(View.VISIBLE, anchor.findViewById(R.id.ll_end).getVisibility());
            // own is the first mix input, the anchor's stream. The pick adds a second input named
            // ZegoApiManager.BGM_PRE plus the push's stream ID.
            String own = mix(anchor).get(0).streamID;
            assertEquals(Arrays.asList(own, ZegoApiManager.BGM_PRE + start.getStreamId()), mixIds(anchor));

            // Ending removes the song input from the mix and sends END to the others.
            click(anchor.findViewById(R.id.tv_end));
            assertEquals(IMCommandTypes.MBIMLiveRequestSongStatus.END,
                    IMLive.MBIMLiveRequestSongStatusPush.parseFrom(frame(peer, 9, 23).body).getStatus());
            assertEquals(View.GONE, anchor.findViewById(R.id.ll_lrc).getVisibility());
            assertEquals(Collections.singletonList(own), mixIds(anchor));

            click(anchor.findViewById(R.id.rl_sing));
            SongListActivity again = next(SongListActivity.class);
            RecyclerView list2 = again.findViewById(R.id.recyclerView);
            waitFor("the song list", () -> list2.getChildCount() > 0);
            // A START sync (9,25) from the peer for song 2 makes the app show that song's lyrics
            // and lock its own pick button.
            peer.send(9, 25, null, IMLive.MBIMLiveRequestSongStatusSyncReq.newBuilder().setGroupId(g.id).setSongId(2)
                    .setStatus(IMCommandTypes.MBIMLiveRequestSongStatus.START).build());
            waitFor("the member's lyrics", () -> lyrics(anchor).contains("我们在一个群里相遇"));
            assertFalse(anchor.findViewById(R.id.rl_sing).isClickable());
            // A pick from the still-open list is refused by toast, so the list stays open.
            click(list2.getChildAt(0).findViewById(R.id.btn_song));
            waitFor("the refusal", () -> toast().equals("有人在点歌,请稍后"));
            assertFalse(again.isFinishing());

            // END from the peer frees the button again and hides the lyrics.
            peer.send(9, 25, null, IMLive.MBIMLiveRequestSongStatusSyncReq.newBuilder().setGroupId(g.id).setSongId(2)
                    .setStatus(IMCommandTypes.MBIMLiveRequestSongStatus.END).build());
            waitFor("the button free", () -> anchor.findViewById(R.id.rl_sing).isClickable());
            assertEquals(View.GONE, anchor.findViewById(R.id.ll_lrc).getVisibility());
        }
    }

    /** The anchor's first pick ended at once, before its song stream comes back. */
    @Test
    public void firstSongEndedBeforeItsStream() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050010", "小林", 0)) {
            AnchorActivity anchor = goLive(openChat(group(peer.user)), peer).get();
            click(anchor.findViewById(R.id.rl_sing));
            RecyclerView list = next(SongListActivity.class).findViewById(R.id.recyclerView);
            waitFor("the song list", () -> list.getChildCount() > 0);
            click(list.getChildAt(0).findViewById(R.id.btn_song));
            // the looper runs only what is due, so the tap comes before the reply to my START
            Screens.waitFor("my pick", 6000, 0, () -> anchor.findViewById(R.id.ll_end).getVisibility() == View.VISIBLE);
            // Tapped without running the looper, so END goes out right after START. The peer must
            // receive START, then END, in that order.
            anchor.findViewById(R.id.tv_end).performClick();
            assertEquals(IMCommandTypes.MBIMLiveRequestSongStatus.START,
                    IMLive.MBIMLiveRequestSongStatusPush.parseFrom(frame(peer, 9, 23).body).getStatus());
            assertEquals(IMCommandTypes.MBIMLiveRequestSongStatus.END,
                    IMLive.MBIMLiveRequestSongStatusPush.parseFrom(frame(peer, 9, 23).body).getStatus());
        }
    }

    /** The song list when the backend can't be reached: the song list shows its error and the wait goes. */
    @Test
    public void songListUnreachable_theWaitGoes() throws Exception {
        signIn();
        // ApiModule holds its ApiManager in a private static field. Swapping it points every call
        // at port 1 on loopback, which the test expects to fail. The finally block restores the
        // original.
        Field cached = ApiModule.class.getDeclaredField("apiManager");
        cached.setAccessible(true);
        Object backend = cached.get(null);
        cached.set(null, new ApiManager(new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(ProtoConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService.class)));
        try {
            start(SongListActivity.class, new Intent().putExtra("groupId", 1L));
            waitFor("the error", () -> toast().equals("加载错误,请重试!"));
            // The latest dialog must be the WaitDialog the screen showed while loading, now hidden
            // after the error.
            assertTrue(ShadowDialog.getLatestDialog() instanceof WaitDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            cached.set(null, backend);
        }
    }

    /**
     * The anchor leaves (the live ends for the others), also after its publishing failed; an
     * audience member on the mic leaves after confirming.
     */
    @Test
    public void leaveTheRoom() throws Exception {
        signIn();
        try (ImPeer peer = new ImPeer("13900050007", "大刘", 0)) {
            Groups.Group g = group(peer.user);
            ActivityController<AnchorActivity> anchor = goLive(openChat(g), peer);
            Device phone = new Device(peer.user, g, room(peer, g), 2);
            // The watching Device's login already sees the anchor's one stream.
            assertEquals(1, phone.streams.size());
            click(anchor.get().findViewById(R.id.rl_out_room));
            // Out asks for confirmation first, and clickYes answers with the positive button.
            clickYes();
            assertTrue(anchor.get().isFinishing());
            // Leaving pushes (9,7) with status 2 to the member, and the app's stream leaves the
            // room.
            assertEquals(2, IMLive.MBIMLiveStatusPush.parseFrom(frame(peer, 9, 7).body).getStatusValue());
            waitFor("my stream gone", () -> phone.streams.isEmpty());
            // Destroyed here so the next goLive starts fresh. drain skips controllers that are
            // already destroyed.
            anchor.pause().stop().destroy();

            // a phone whose Zego login fails never publishes: Out still leaves, and the live ends
            ZegoLiveRoom.setUser("", "");
            tapStripAndConfirm(openChat(g));
            assertEquals(1, IMLive.MBIMLiveStatusPush.parseFrom(frame(peer, 9, 7).body).getStatusValue());
            ActivityController<AnchorActivity> failed = nextController(AnchorActivity.class);
            ZegoLiveRoom.setUser(String.valueOf(me.id), me.name);
            waitFor("the login failure", () -> toast().equals("登录失败"));
            click(failed.get().findViewById(R.id.rl_out_room));
            clickYes();
            assertTrue(failed.get().isFinishing());
            failed.pause().stop().destroy();
            assertEquals(2, IMLive.MBIMLiveStatusPush.parseFrom(frame(peer, 9, 7).body).getStatusValue());

            // on the mic, leaving asks first, then gives the mic back
            Device anchorPhone = peerGoesLive(peer, g);
            ChatActivity chat = openChat(g);
            tapStripAndConfirm(chat);
            AudienceActivity audience = next(AudienceActivity.class);
            waitFor("the mix playing", () -> tile(audience, R.id.container, "mix-" + anchorPhone.streamId) != null);
            click(audience.findViewById(R.id.rl_line));
            waitFor("my stream in the room", () -> anchorPhone.streams.size() == 1);
            click(audience.findViewById(R.id.rl_out_room));
            // On the mic, the first tap only asks. The screen finishes only after yes.
            assertFalse(audience.isFinishing());
            clickYes();
            assertTrue(audience.isFinishing());
            waitFor("my stream gone", () -> anchorPhone.streams.isEmpty());
        }
    }

    /**
     * Assumes the latest dialog is an AlertDialog, taps its positive button, then runs the looper.
     */
    private static void clickYes() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
    }

    /**
     * Reads the lyric sentences from the adapter's data rather than the views, so lines off screen
     * count too.
     */
    private static List<String> lyrics(Activity activity) {
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) activity.findViewById(R.id.recyclerView_lrc)).getAdapter();
        List<String> out = new ArrayList<>();
        for (Object o : adapter.getData()) {
            out.add(((Lyric.Sentence) o).content);
        }
        return out;
    }

    /** The anchor's mix inputs (the stand-in only reports the mix stream, not its inputs). */
    @SuppressWarnings("unchecked")
    private static List<ZegoMixStreamInfo> mix(AnchorActivity anchor) throws Exception {
        // The private field of AnchorActivity that holds its mix inputs, returned as the activity
        // holds it.
        Field f = AnchorActivity.class.getDeclaredField("mMixStreamInfos");
        f.setAccessible(true);
        return (List<ZegoMixStreamInfo>) f.get(anchor);
    }

    private static List<String> mixIds(AnchorActivity anchor) throws Exception {
        List<String> out = new ArrayList<>();
        for (ZegoMixStreamInfo info : mix(anchor)) {
            out.add(info.streamID);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads to the end of the stream, where read returns -1 and the loop stops.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
