/*
 * Drives the chat screen's voice, picture and video features end to end under Robolectric: a
 * signed-in member on this phone opens a group chat, while ImPeer connections act as the other
 * member's phone over the IM protocol and QiniuStore holds uploaded files. The Recorder and Lens
 * shadows hand back the bytes a device would, so each test can compare what reached the peer or
 * the store with CLIP, JPEG or PNG. Static state (OPENED, PEERS and the Recorder switches)
 * outlives a test and is reset by closeAll after each one. Helpers wait by polling with the main
 * looper run between checks, because uploads, downloads and server replies finish on other
 * threads. A typical test calls chatOf, then connect, acts on views, and reads the result through
 * received and stored.
 */
package sj.im.iron;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.data.event.SoundRectViewEvent;
import sj.im.iron.im.ChatActivity;
import sj.im.iron.im.ImageDetailActivity;
import sj.im.iron.im.MainActivity;
import sj.im.iron.im.RecordVideoActivity;
import sj.im.iron.im.VideoDetailActivity;
import sj.im.iron.im.adapter.holder.PhotoHolder;
import sj.im.iron.im.adapter.holder.VideoHolder;
import sj.im.iron.im.adapter.holder.VoiceHolder;
import sj.im.iron.im.function.RecordManager;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.QiniuStore;
import sj.im.iron.stub.Users;
import sj.im.iron.widget.SoundRectView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Chat media (voice, pictures, videos): one member on this phone, another (ImPeer) on another.
 * Robolectric's recorder and camera make no files, so the shadows below write what the devices
 * would have written.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaTest.Recorder.class, MediaTest.Lens.class})
public class MediaTest {

    /** What the microphone or the camcorder "records" (a recorder writes its file on stop). */
    static final byte[] CLIP = "ADTS voice clip / mp4 video bytes from the device".getBytes();
    /** What the camera hands back as a JPEG. */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
    /** A small PNG, as the gallery serves it. */
    static final byte[] PNG = png();

    // Builds a real, decodable PNG in memory, so the gallery flow and the full-screen viewer get
    // an image they can open.
    static byte[] png() {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // Only pixel (1,1) is set; the other fifteen stay 0 from the constructor.
            image.setRGB(1, 1, 0xE8543F);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // A static field initializer cannot throw a checked exception, so the IOException is
            // wrapped; a failure would surface when the class loads.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The recorder: on stop it leaves CLIP at the output path (unless told the device wrote nothing).
     * As a device's, its start fails while another app holds the microphone, and its stop fails
     * unless it is recording, or when no audio has come in yet.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * When false, a successful stop leaves no file at the output path, as a device that saved
         * nothing would. It is volatile so a value set on the test thread is seen by whatever
         * thread calls the recorder. closeAll puts it back to true.
         */
        static volatile boolean writes = true;
        /**
         * micTaken makes start throw; noAudio makes stop throw even while recording. Both go back
         * to false in closeAll.
         */
        static volatile boolean micTaken, noAudio;
        /**
         * Tests read it to check whether the clip was deleted, or to write the file themselves
         * before a retry.
         */
        static volatile String lastPath;

        /**
         * Fixed so the level meter has one steady value: 20·log10(3162) is about 70.0, which
         * holdToRecordSendsVoice expects from getDb within 1.
         */
        @Implementation
        protected int getMaxAmplitude() {
            return 3162;   // about 70 dB
        }

        @Implementation
        @Override
        protected void start() {
            // The throw comes before super.start, so the shadow's state never becomes recording; a
            // later stop then also throws through the state check below.
            if (micTaken) {
                throw new RuntimeException("start failed.");
            }
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            // Read before the check, so lastPath is set even for a stop that fails.
            lastPath = getOutputPath();
            // getState comes from ShadowMediaRecorder. Releasing right after a failed start, or
            // with noAudio set, both end here with a RuntimeException.
            if (getState() != STATE_RECORDING || noAudio) {
                throw new RuntimeException("stop failed.");
            }
            // The file is written only after the shadow's own stop has run, so a failed stop never
            // leaves a clip.
            super.stop();
            // FileOutputStream creates the file or empties an existing one, so the path always
            // ends up holding exactly CLIP. No output path, or writes off, means no file.
            if (writes && lastPath != null) {
                try (FileOutputStream out = new FileOutputStream(lastPath)) {
                    out.write(CLIP);
                } catch (IOException e) {
                    // stop declares no checked exception, so a write failure leaves as an
                    // unchecked one.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The camera: a picture comes back as JPEG bytes. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * Only the jpeg callback is called, at once and on the calling thread; the shutter and raw
         * callbacks never are, and the camera argument is null.
         */
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (jpeg != null) {
                jpeg.onPictureTaken(JPEG, null);
            }
        }
    }

    // Every activity a test opened, so closeAll can tear it down even when the test failed
    // half-way. Static because the shared helpers add to it.
    static final List<Activity> OPENED = new ArrayList<>();
    // IM connections opened by connect, closed and cleared after each test.
    static final List<ImPeer> PEERS = new ArrayList<>();

    // Runs after each test whether it passed or failed, so no screen, connection or recorder
    // switch leaks into the next one.
    @After
    public void closeScreens() throws Exception {
        closeAll();
    }

    /**
     * Screens of a finished test close (so they leave EventBus and stop their players and pollers,
     * else they would answer the next test's events), the other phones hang up.
     */
    static void closeAll() throws Exception {
        // Destroy is called only for screens not yet destroyed; screens a test already finished
        // and destroyed are skipped.
        for (Activity a : OPENED) {
            if (!a.isDestroyed()) {
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            }
            // Checked separately from destroy, since a screen can still be registered after its
            // destroy; unregistering an object that is not registered is avoided by the check.
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
        // Cleared so the next test starts with no screens to close.
        OPENED.clear();
        for (ImPeer peer : PEERS) {
            peer.close();
        }
        PEERS.clear();
        // Back to a device that saves its clip and lets the microphone start and stop.
        Recorder.writes = true;
        Recorder.micTaken = Recorder.noAudio = false;
        // Lets the main looper finish what is queued (EventBus's main-thread poster, ButterKnife's
        // click debouncer): both are process-wide and would stay stuck if the looper were reset
        // with their message still in it.
        for (int i = 0; i < 10; i++) {
            // The sleep lets background threads post to the main looper and the idle runs what
            // they posted; ten rounds give roughly 100 ms of both.
            Thread.sleep(10);
            Screens.idle(10);
        }
    }

    // ---- shared with MoneyTest -------------------------------------------------------------------

    /** Polls (running the main looper 20 ms a step) until the condition holds, at most 10 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Every wait in this class goes through here, so the limit and step are set in one place.
        Screens.waitFor(what, 10000, 20, condition);
    }

    /** A member of the group on another phone (made before the app opens the chat, so it is in the member list). */
    static Users.User member(Groups.Group group, String phone) {
        // Added as a plain member before any screen asks the server for the member list.
        Users.User user = Users.getOrCreate(phone);
        group.addMember(user.id, Groups.ROLE_MEMBER);
        return user;
    }

    /** The home screen and the IM connection as me. */
    static MainActivity home(Users.User me) throws Exception {
        // Granted before the first screen launches, so the camera, microphone and storage checks
        // the screens make find them held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Screens.launch(MainActivity.class);
        // Tracked before the IM wait, so if awaitIm throws, closeAll still destroys this screen.
        OPENED.add(main);
        Session.awaitIm(me.id);
        return main;
    }

    /** The home screen, then a tap on my group's row: its chat. */
    static ChatActivity openChat(Users.User me, Groups.Group group) throws Exception {
        return enter(home(me), group);
    }

    static ChatActivity enter(MainActivity main, Groups.Group group) throws Exception {
        // Waits for a laid-out row with no pending adapter change, so the click lands on a real
        // row. Row 0 is taken because each test's signed-in user has the one group it just made.
        final RecyclerView rv = main.findViewById(R.id.rv_group);
        waitFor("the group on the home screen", () -> rv.getChildCount() > 0 && !rv.hasPendingAdapterUpdates());
        rv.getChildAt(0).performClick();
        // The chat started by the row's click.
        ChatActivity chat = (ChatActivity) Screens.next();
        OPENED.add(chat);
        // The chat asks for its members first (rows of unknown senders are dropped).
        for (final long id : group.memberIds()) {
            waitFor("member " + id + " stored", () -> RealmManager.getRealm().where(GroupMember.class)
                    .equalTo("userId", id).findFirst() != null);
        }
        return chat;
    }

    /** That member's phone, logged in to the IM server (after the app's connection is up). */
    static ImPeer connect(Users.User user, long balance) throws Exception {
        // Added to PEERS before the pause, so a failure still closes the connection. The 100 ms
        // pause comes before any frame is sent or awaited.
        ImPeer peer = new ImPeer(user.phone, user.name, balance);
        PEERS.add(peer);
        Thread.sleep(100);
        return peer;
    }

    // Returns its argument so it can wrap a launch expression in place.
    static Activity track(Activity activity) {
        OPENED.add(activity);
        return activity;
    }

    /** The next frame (module, command) for the peer, waiting while the app runs. */
    static ImPeer.Frame frame(final ImPeer peer, final int module, final int command) throws Exception {
        // The one-element array lets the lambda keep the frame it polled, since the condition is
        // the only place the frame is read.
        final ImPeer.Frame[] got = new ImPeer.Frame[1];
        waitFor("frame (" + module + "," + command + ")", () -> (got[0] = peer.poll(module, command)) != null);
        return got[0];
    }

    /** The message the app just sent, as the other member gets it: the (6,13) notice, then (6,15). */
    static IMBase.MBIMGroupMessage received(ImPeer peer, long groupId) throws Exception {
        // Worked path: the (6,13) notice carries only the message id; the peer asks for that
        // single id in the group with (6,15), and the (6,16) reply's list holds just that message
        // at index 0.
        long id = IMMsg.MBIMPduGroupMessageNotify.parseFrom(frame(peer, 6, 13).body).getMessageId();
        peer.send(6, 15, null, IMMsg.MBIMPduGroupMessageGetReq.newBuilder().setGroupId(groupId).addMessageIdList(id).build());
        return IMMsg.MBIMPduGroupMessageGetResp.parseFrom(frame(peer, 6, 16).body).getMessageList(0);
    }

    /** The peer sends a group message, as its phone would; returns the message id. */
    static long send(ImPeer peer, long groupId, IMCommandTypes.MBIMMessageType type, String content) throws Exception {
        // The same timestamp goes into send's third argument and the message's send time.
        long now = System.currentTimeMillis();
        peer.send(6, 11, now, IMMsg.MBIMPduGroupMessageSendReq.newBuilder().setGroupId(groupId).setFrom(peer.user.id)
                .setContentType(type).setContent(content).setSendTime(now).build());
        // The server answers (6,12); a result code other than 0 fails the test here instead of
        // later in a wait.
        IMMsg.MBIMPduGroupMessageSendResp resp = IMMsg.MBIMPduGroupMessageSendResp.parseFrom(frame(peer, 6, 12).body);
        assertEquals(0, resp.getResultCode());
        return resp.getMessageId();
    }

    /** The peer's phone puts a file into Qiniu with a token for key, as the SDK does; returns its URL. */
    static String upload(String key, byte[] data) throws Exception {
        // FixedZone sends every SDK upload to QiniuStore's upload host, so the put goes to the
        // local store.
        UploadManager manager = new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{QiniuStore.uploadHost()})).build());
        final AtomicBoolean ok = new AtomicBoolean();
        // The token is issued for exactly this key. A failed upload sets ok to false, so the wait
        // below runs until its 10 s limit and fails.
        manager.put(data, key, QiniuStore.issueToken(key), (k, info, response) -> ok.set(info.isOK()), null);
        waitFor("the upload", ok::get);
        // For example, key "audio/bob-1.aac" gives downloadHost + "audio/bob-1.aac", which stored
        // later splits back into its key.
        return QiniuStore.downloadHost() + key;
    }

    // Gives one fixed string per URL, so a stored content can be compared with media(url) as text,
    // as voiceNotFetchedIsKeptToFetchOnATap does.
    static String media(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("media-url", url);
        return o.toString();
    }

    /**
     * The stored file behind a {"media-url": host + key} content; the key's folder tells the upload
     * token's type (audio MSG_AUDIO, img MSG_IMG, video MSG_VIDEO).
     */
    static byte[] stored(String content, String folder) {
        // Worked example: content {"media-url": downloadHost + "img/x.png"} with folder "img"
        // passes the prefix check and looks up key "img/x.png" in the store.
        String url = JsonParser.parseString(content).getAsJsonObject().get("media-url").getAsString();
        assertTrue(url, url.startsWith(QiniuStore.downloadHost() + folder + "/"));
        return QiniuStore.file(url.substring(QiniuStore.downloadHost().length()));
    }

    /** The chat's rows of one holder type, in list order (after a layout pass). */
    @SuppressWarnings("unchecked")
    static <T extends RecyclerView.ViewHolder> List<T> rows(Activity chat, Class<T> type) {
        // The 300 ms idle lets pending layout and item animations finish before the children are
        // read.
        Screens.idle(300);
        RecyclerView rv = chat.findViewById(R.id.recyclerView);
        // Keyed by adapter position, so the result follows list order whatever order the children
        // are attached in.
        java.util.TreeMap<Integer, T> out = new java.util.TreeMap<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
            // a row being changed is drawn by two holders for a moment: the newer one counts
            if (type.isInstance(holder) && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                out.put(holder.getAdapterPosition(), (T) holder);
            }
        }
        // Values come out in ascending position order.
        return new ArrayList<>(out.values());
    }

    static <T extends RecyclerView.ViewHolder> T lastRow(final Activity chat, final Class<T> type) throws Exception {
        // rows is called again after the wait, with another idle, so the returned holder is from a
        // settled layout; the last one has the highest adapter position.
        waitFor("a " + type.getSimpleName() + " row", () -> !rows(chat, type).isEmpty());
        List<T> list = rows(chat, type);
        return list.get(list.size() - 1);
    }

    static MotionEvent touch(long downTime, long time, int action, float y) {
        // x stays at 10 and metaState 0; only y varies, which is how the voice tests slide a
        // finger above the button with y = -500.
        return MotionEvent.obtain(downTime, time, action, 10, y, 0);
    }

    /** A tap; with a second one 80 ms after the first, a double tap (GestureDetector's timings). */
    static void tap(View view, boolean twice) {
        // Worked timings: first down at t, up at t+20; second down at t+100, 80 ms after the first
        // up, between ViewConfiguration's 40 ms minimum and 300 ms double-tap timeout.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 10));
        view.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_UP, 10));
        if (twice) {
            view.dispatchTouchEvent(touch(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10));
            view.dispatchTouchEvent(touch(t + 100, t + 120, MotionEvent.ACTION_UP, 10));
        }
        // 400 ms is past the 300 ms timeout, so a single-tap confirmation posted by a
        // GestureDetector has run before this returns.
        Screens.idle(400);
    }

    // ---- helpers of this class -------------------------------------------------------------------

    /** The texts a view draws (the voice overlay draws its hint). */
    static List<String> drawn(View view) {
        // A Canvas with no bitmap behind it, overriding only drawText(String, float, float,
        // Paint); text drawn through another overload is not collected.
        final List<String> texts = new ArrayList<>();
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Whether the capture button draws its recording arc. */
    static boolean arcDrawn(View view) {
        // Only the drawArc(RectF, …) overload is caught; the array lets the anonymous class set
        // the result.
        final boolean[] arc = new boolean[1];
        view.draw(new Canvas() {
            @Override
            public void drawArc(android.graphics.RectF oval, float start, float sweep, boolean center, Paint paint) {
                arc[0] = true;
            }
        });
        return arc[0];
    }

    static void press(View voice, int action, float y) {
        // Down time and event time are both now, so any duration the view measures comes from its
        // own clock; the tests sleep between presses for that reason.
        long t = SystemClock.uptimeMillis();
        voice.dispatchTouchEvent(touch(t, t, action, y));
    }

    /** How many heights the voice overlay keeps for its level lines (one a line). */
    static int heights(View overlay) throws ReflectiveOperationException {
        // Reads a private field by name: renaming leftHeightArray in SoundRectView makes this
        // throw NoSuchFieldException.
        Field list = SoundRectView.class.getDeclaredField("leftHeightArray");
        list.setAccessible(true);
        return ((List<?>) list.get(overlay)).size();
    }

    /** The live threads of Executors' default factory ("pool-N-thread-M"). */
    static Set<Thread> pools() {
        // Threads from any default-factory pool match, not only the overlay's, so callers compare
        // against a set taken before the action.
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("pool-")) {
                out.add(t);
            }
        }
        return out;
    }

    static File newest(File dir) {
        // listFiles returns null when the directory is missing or not a directory, which the
        // assert reports.
        File[] files = dir.listFiles();
        assertNotNull(dir + " is empty", files);
        // Ascending by modification time, so the last element is the newest; files with equal
        // times keep the order listFiles gave them.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        return files[files.length - 1];
    }

    /** The start of a group whose members are me (on this phone) and Bob. */
    private Users.User me;
    // Set by chatOf or by a test that builds its group itself; read by voiceContent and the
    // assertions.
    private Users.User bob;
    private Groups.Group group;

    private ChatActivity chatOf(String myPhone, String bobPhone) throws Exception {
        // Signed in with a balance of 0; each test passes its own phone numbers so its user and
        // group are new.
        me = Session.signIn(myPhone, "Alice", 0);
        group = Groups.create(me.id, "媒体群");
        bob = member(group, bobPhone);
        // Set on the returned object only; incomingPictureOpensFullScreen expects this name in the
        // @ text.
        bob.name = "Bob";
        return openChat(me, group);
    }

    // ---- send a voice message --------------------------------------------------------------------

    @Test
    public void holdToRecordSendsVoice() throws Exception {
        ChatActivity chat = chatOf("13900041001", "13900041002");
        ImPeer peer = connect(bob, 0);
        View voice = chat.findViewById(R.id.rl_yuyin);
        View overlay = chat.findViewById(R.id.soundRectView);
        // The overlay's line count before recording, compared again at the end.
        int lines = heights(overlay);

        press(voice, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(drawn(overlay).contains("正在录制语音"));
        // Lets the level meter take samples from getMaxAmplitude before getDb is read.
        Screens.idle(300);
        assertEquals("the level meter runs", 70f, RecordManager.getInstance().getDb(), 1f);
        // Held past one second, so the clip is not dropped as too short.
        Thread.sleep(1100);
        press(voice, MotionEvent.ACTION_UP, 10);
        Screens.idle(20);
        assertEquals(View.GONE, overlay.getVisibility());

        VoiceHolder row = lastRow(chat, VoiceHolder.class);
        // The bubble on the right side is shown for this phone's own message.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.rl_voice_right).getVisibility());
        IMBase.MBIMGroupMessage msg = received(peer, group.id);
        assertEquals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE, msg.getContentType());
        // The upload went to the audio folder and holds exactly what the recorder shadow wrote on
        // stop.
        assertArrayEquals(CLIP, stored(msg.getContent(), "audio"));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.iv_send_failed).getVisibility());
        // Sampling went on during the recording, yet the count is unchanged.
        assertEquals("a level sampled drops the oldest", lines, heights(overlay));
    }

    /**
     * Under 1 s (let go at once, the device has no audio yet and its stop fails), or let go above
     * the line: nothing is sent and the clip is deleted. The hidden overlay leaves no thread (nor its
     * 60 s cutoff) behind.
     */
    @Test
    public void shortOrSlidUpVoiceIsNotSent() throws Exception {
        ChatActivity chat = chatOf("13900041011", "13900041012");
        View voice = chat.findViewById(R.id.rl_yuyin);
        View overlay = chat.findViewById(R.id.soundRectView);
        // Pool threads alive before the recording, so only threads started by the overlay are
        // waited on.
        Set<Thread> before = pools();

        // The stop right after the press throws, as a device with no audio yet would; the switch
        // is cleared before the second attempt.
        Recorder.noAudio = true;
        press(voice, MotionEvent.ACTION_DOWN, 10);
        press(voice, MotionEvent.ACTION_UP, 10);
        Recorder.noAudio = false;
        assertTrue(drawn(overlay).contains("录制时间过短"));
        // lastPath was set by the failing stop, so this checks the clip the app started is gone.
        assertFalse(new File(Recorder.lastPath).exists());
        Screens.idle(500);
        assertEquals(View.GONE, overlay.getVisibility());
        // Polls until every live pool thread was already there before the press.
        waitFor("the overlay's threads to end", () -> before.containsAll(pools()));

        press(voice, MotionEvent.ACTION_DOWN, 10);
        // Held past one second, so sliding up is the only reason this clip is dropped.
        Thread.sleep(1100);
        press(voice, MotionEvent.ACTION_MOVE, -500);
        assertTrue(drawn(overlay).contains("上划取消发送"));
        press(voice, MotionEvent.ACTION_UP, -500);
        assertFalse(new File(Recorder.lastPath).exists());
        Screens.idle(500);
        assertTrue(rows(chat, VoiceHolder.class).isEmpty());
    }

    /** Another app holds the microphone: the chat stays, and the clip let go of fails to send. */
    @Test
    public void voiceWithMicrophoneTakenFails() throws Exception {
        ChatActivity chat = chatOf("13900041101", "13900041102");
        // Set after the chat opened and before the press, so only this recording's start throws.
        Recorder.micTaken = true;
        View voice = chat.findViewById(R.id.rl_yuyin);
        press(voice, MotionEvent.ACTION_DOWN, 10);
        Thread.sleep(1100);
        press(voice, MotionEvent.ACTION_UP, 10);
        // mark gives -1 until exactly one voice row exists, so this also waits for the row.
        waitFor("the failed mark", () -> mark(chat) == View.VISIBLE);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
    }

    /** At 60 s the overlay's timer posts SoundRectViewEvent: the clip goes out while still held. */
    @Test
    public void voiceCutAtSixtySecondsIsSent() throws Exception {
        ChatActivity chat = chatOf("13900041021", "13900041022");
        ImPeer peer = connect(bob, 0);
        View voice = chat.findViewById(R.id.rl_yuyin);
        press(voice, MotionEvent.ACTION_DOWN, 10);
        // Posted directly instead of waiting 60 s for the overlay's timer.
        EventBus.getDefault().post(new SoundRectViewEvent());
        Screens.idle(500);
        assertEquals(View.GONE, chat.findViewById(R.id.soundRectView).getVisibility());
        // The release after the cutoff must not send again: the peer gets one voice message and
        // the chat has one voice row.
        press(voice, MotionEvent.ACTION_UP, 10);
        assertEquals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE, received(peer, group.id).getContentType());
        assertEquals(1, rows(chat, VoiceHolder.class).size());
    }

    // ---- play a voice message --------------------------------------------------------------------

    @Test
    public void incomingVoiceIsDownloadedAndPlays() throws Exception {
        ChatActivity chat = chatOf("13900041031", "13900041032");
        ImPeer peer = connect(bob, 0);
        final List<MediaPlayer> players = new ArrayList<>();
        // MediaInfo(2000, 0): every data source reports a 2000 ms duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Records each MediaPlayer created, so the test can reach the one the app plays with.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE, media(upload("audio/bob-1.aac", CLIP)));
        VoiceHolder row = lastRow(chat, VoiceHolder.class);
        View dot = row.itemView.findViewById(R.id.iv_left_point);
        assertEquals("unread", View.VISIBLE, dot.getVisibility());
        // The clip is fetched as the message arrives and saved under the cache's voice folder.
        File clip = newest(new File(chat.getExternalCacheDir(), "voice"));
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));

        row.itemView.findViewById(R.id.ll_left_click).performClick();
        Screens.idle(100);
        assertEquals(View.GONE, dot.getVisibility());
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The player reads the local file, not the message's URL.
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(clip.getAbsolutePath()), Shadows.shadowOf(player).getDataSource());

        row.itemView.findViewById(R.id.ll_left_click).performClick();
        Screens.idle(100);
        assertFalse("a second tap stops", player.isPlaying());
    }

    /** A clip that came while the chat was closed is fetched, converted and played on the first tap. */
    @Test
    public void voiceFromHistoryIsFetchedOnTap() throws Exception {
        me = Session.signIn("13900041091", "Alice", 0);
        // The chat is not open yet when the peer sends, so the message arrives in history.
        group = Groups.create(me.id, "媒体群");
        bob = member(group, "13900041092");
        MainActivity main = home(me);
        ImPeer peer = connect(bob, 0);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE, media(upload("audio/bob-91.aac", CLIP)));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        ChatActivity chat = enter(main, group);
        VoiceHolder row = lastRow(chat, VoiceHolder.class);
        final View dot = row.itemView.findViewById(R.id.iv_left_point);
        assertEquals(View.VISIBLE, dot.getVisibility());
        row.itemView.findViewById(R.id.ll_left_click).performClick();
        // The dot is hidden at the click itself, before the fetch and playback finish.
        assertEquals(View.GONE, dot.getVisibility());
        waitFor("the clip playing", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        File clip = newest(new File(chat.getExternalCacheDir(), "voice"));
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));
        // Only one message exists in the group, so findFirst is that voice message.
        ChatBean stored = RealmManager.getRealm().where(ChatBean.class).equalTo("groupId", group.id).findFirst();
        assertTrue("read, kept as the local file", stored.realmGet$isRead());
        assertEquals(clip.getAbsolutePath(), stored.realmGet$content());
    }

    /**
     * A clip the phone cannot fetch as it comes (not in the store yet) still shows, unread; a tap
     * that cannot write it (no room) keeps it to fetch, and the next tap fetches and plays it.
     */
    @Test
    public void voiceNotFetchedIsKeptToFetchOnATap() throws Exception {
        ChatActivity chat = chatOf("13900041121", "13900041122");
        ImPeer peer = connect(bob, 0);
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Nothing is uploaded under this key yet, so fetching it as the message arrives fails.
        String url = QiniuStore.downloadHost() + "audio/bob-101.aac";

        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE, media(url));
        View bubble = lastRow(chat, VoiceHolder.class).itemView.findViewById(R.id.ll_left_click);
        waitFor("the message stored", () -> voiceContent() != null);
        // Content is still the remote JSON, not a local path.
        assertEquals(media(url), voiceContent());

        upload("audio/bob-101.aac", CLIP);
        File folder = new File(chat.getExternalCacheDir(), "voice");
        // A plain file named voice stands where the folder would be, so the app cannot write the
        // clip into it.
        assertTrue(folder.createNewFile());
        bubble.performClick();
        // About one second of sleeping and idling in 20 ms steps, since there is no state change
        // to wait for.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            Screens.idle(20);
        }
        assertEquals("kept to fetch", media(url), voiceContent());
        assertTrue(players.isEmpty());

        // With the file gone the folder can be made, and this tap fetches, stores the local path
        // and plays.
        assertTrue(folder.delete());
        bubble.performClick();
        waitFor("the clip playing", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        assertEquals(newest(folder).getAbsolutePath(), voiceContent());
    }

    /** A clip the player cannot open (damaged) plays nothing, and the chat goes on. */
    @Test
    public void voiceThePlayerCannotOpenPlaysNothing() throws Exception {
        ChatActivity chat = chatOf("13900041111", "13900041112");
        ImPeer peer = connect(bob, 0);
        final List<MediaPlayer> players = new ArrayList<>();
        // No media info provider is set here; the exception added below is what makes opening
        // fail.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE, media(upload("audio/bob-111.aac", CLIP)));
        View bubble = lastRow(chat, VoiceHolder.class).itemView.findViewById(R.id.ll_left_click);
        File clip = newest(new File(chat.getExternalCacheDir(), "voice"));
        // Any player given this local path throws IOException from setDataSource.
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(clip.getAbsolutePath()), new IOException("damaged"));

        bubble.performClick();
        Screens.idle(100);
        assertFalse(players.get(players.size() - 1).isPlaying());
        // A second tap also plays nothing, so the first failure left the bubble usable.
        bubble.performClick();
        Screens.idle(100);
        assertFalse(players.get(players.size() - 1).isPlaying());
    }

    /** The content stored for the group's one voice message. */
    private String voiceContent() {
        // Null until the message reaches Realm, which lets callers use it as a wait condition.
        ChatBean stored = RealmManager.getRealm().where(ChatBean.class).equalTo("groupId", group.id).findFirst();
        return stored == null ? null : stored.realmGet$content();
    }

    // ---- send a picture from the gallery ---------------------------------------------------------

    @Test
    public void galleryPictureIsSent() throws Exception {
        ChatActivity chat = chatOf("13900041041", "13900041042");
        ImPeer peer = connect(bob, 0);
        chat.findViewById(R.id.iv_tupian).performClick();
        // The gallery pick is started for a result; Robolectric records it without opening
        // anything.
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(pick.intent.toString(), Intent.ACTION_PICK, pick.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/41");
        // Makes the content resolver return PNG for this URI, as the gallery's provider would.
        Shadows.shadowOf(chat.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(PNG));
        Shadows.shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The row appears before the upload finishes.
        assertEquals("shown at once", 1, rows(chat, PhotoHolder.class).size());

        IMBase.MBIMGroupMessage msg = received(peer, group.id);
        assertEquals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, msg.getContentType());
        File png = newest(new File(chat.getExternalCacheDir(), "img"));
        // Compared with the file the app wrote under img, not with PNG itself.
        assertArrayEquals(Files.readAllBytes(png.toPath()), stored(msg.getContent(), "img"));
    }

    // ---- record a video or take a photo ----------------------------------------------------------

    private Intent capture;

    private RecordVideoActivity openRecorder(ChatActivity chat) {
        // Lets queued main-thread work run before the click.
        Screens.idle(10);
        chat.findViewById(R.id.luxiang).performClick();
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        // Kept so handBack can deliver the result against this exact request.
        this.capture = capture.intent;
        assertEquals(RecordVideoActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertEquals(5, capture.requestCode);
        // Robolectric records the start without running it, so the recorder screen is launched
        // here with the same intent.
        return (RecordVideoActivity) track(Screens.launch(RecordVideoActivity.class, capture.intent));
    }

    private void handBack(ChatActivity chat, RecordVideoActivity recorder) {
        // The recorder must already have set its result and finished.
        assertTrue(recorder.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(recorder);
        // Delivers the recorder's result code and data to the chat, as the system would on return.
        Shadows.shadowOf(chat).receiveResult(capture, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void recordedVideoAndPhotoAreSent() throws Exception {
        ChatActivity chat = chatOf("13900041051", "13900041052");
        ImPeer peer = connect(bob, 0);
        // Frames only as the clock moves: Robolectric otherwise runs a started animation to its
        // end in one idle, and the button's 10 s arc would end the recording before the release.
        ShadowChoreographer.setPaused(true);

        RecordVideoActivity recorder = openRecorder(chat);
        View button = recorder.findViewById(R.id.recordView);
        long t = SystemClock.uptimeMillis();
        long pressed = System.currentTimeMillis();
        button.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 10));
        waitFor("the recording arc", () -> arcDrawn(button));
        // Worked timing: if the arc appears 300 ms after the press, this sleeps 700 ms; if it took
        // over 1000 ms, Math.max makes it 0, so the release comes at least one second after the
        // press.
        Thread.sleep(Math.max(0, 1000 - (System.currentTimeMillis() - pressed)));
        button.dispatchTouchEvent(touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10));
        // Result code 5 matches the request code the chat used.
        assertEquals(5, Shadows.shadowOf(recorder).getResultCode());
        // Type 3 is what a held recording hands back; a single tap gives type 2 below.
        assertEquals(3, Shadows.shadowOf(recorder).getResultIntent().getIntExtra("type", -1));
        handBack(chat, recorder);
        assertEquals(1, rows(chat, VideoHolder.class).size());
        IMBase.MBIMGroupMessage video = received(peer, group.id);
        assertEquals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO, video.getContentType());
        // The video went through the same Recorder shadow, so the stored bytes are CLIP.
        assertArrayEquals(CLIP, stored(video.getContent(), "video"));

        recorder = openRecorder(chat);
        tap(recorder.findViewById(R.id.recordView), false);
        assertEquals(2, Shadows.shadowOf(recorder).getResultIntent().getIntExtra("type", -1));
        handBack(chat, recorder);
        IMBase.MBIMGroupMessage photo = received(peer, group.id);
        assertEquals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, photo.getContentType());
        // The camera shadow's bytes reach the img folder unchanged.
        assertArrayEquals(JPEG, stored(photo.getContent(), "img"));
    }

    /** Held past the button's 10 s, the device saved nothing: the button comes back and records again. */
    @Test
    public void videoHeldPastTheLimitCanBeRecordedAgain() throws Exception {
        ChatActivity chat = chatOf("13900041131", "13900041132");
        // The recording's stop succeeds but leaves no file.
        Recorder.writes = false;
        RecordVideoActivity recorder = openRecorder(chat);
        View button = recorder.findViewById(R.id.recordView);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 10));
        Thread.sleep(1000);   // the button times a press by the wall clock
        // Twelve seconds of looper time, past the button's 10 s limit.
        Screens.idle(12000);
        assertEquals("录制失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        // The release after the failure only ends the first press.
        button.dispatchTouchEvent(touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10));

        Recorder.writes = true;
        t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 10));
        Thread.sleep(1000);
        // With a file written, reaching the limit ends the recording and closes the screen with
        // type 3, with no release.
        Screens.idle(12000);
        assertTrue(recorder.isFinishing());
        assertEquals(3, Shadows.shadowOf(recorder).getResultIntent().getIntExtra("type", -1));
    }

    // ---- retry a failed media message ------------------------------------------------------------

    /** The recorder wrote nothing: the upload fails and marks the row; once the file is there, a tap on the mark re-uploads. */
    @Test
    public void failedUploadMarksRowAndRetrySends() throws Exception {
        ChatActivity chat = chatOf("13900041061", "13900041062");
        ImPeer peer = connect(bob, 0);
        // The stop succeeds but no file exists, so the upload has nothing to send.
        Recorder.writes = false;
        View voice = chat.findViewById(R.id.rl_yuyin);
        press(voice, MotionEvent.ACTION_DOWN, 10);
        Thread.sleep(1100);
        press(voice, MotionEvent.ACTION_UP, 10);

        waitFor("the failed mark", () -> mark(chat) == View.VISIBLE);
        assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
        // No notice reached the peer, so nothing was sent.
        assertNull(peer.poll(6, 13));

        // Writes the missing clip where the recorder would have, so the retry finds it.
        Files.write(new File(Recorder.lastPath).toPath(), CLIP);
        lastRow(chat, VoiceHolder.class).itemView.findViewById(R.id.iv_send_failed).performClick();
        IMBase.MBIMGroupMessage msg = received(peer, group.id);
        assertArrayEquals(CLIP, stored(msg.getContent(), "audio"));
        waitFor("the mark cleared", () -> mark(chat) == View.GONE);
    }

    /** The failed mark of the voice row (once a change animation has settled). */
    private static int mark(ChatActivity chat) {
        Screens.idle(300);
        List<VoiceHolder> list = rows(chat, VoiceHolder.class);
        // -1 whenever there is not exactly one voice row, so waits comparing with VISIBLE or GONE
        // keep polling.
        return list.size() != 1 ? -1 : list.get(0).itemView.findViewById(R.id.iv_send_failed).getVisibility();
    }

    // ---- pictures full screen, videos ------------------------------------------------------------

    @Test
    public void incomingPictureOpensFullScreen() throws Exception {
        ChatActivity chat = chatOf("13900041071", "13900041072");
        ImPeer peer = connect(bob, 0);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-71a.png", PNG)));
        // Waiting for the first picture's row before sending the second keeps the two in sending
        // order.
        lastRow(chat, PhotoHolder.class);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-71b.png", PNG)));
        waitFor("two pictures", () -> rows(chat, PhotoHolder.class).size() == 2);

        PhotoHolder first = rows(chat, PhotoHolder.class).get(0);
        tap(first.itemView.findViewById(R.id.iv_left), false);
        ImageDetailActivity detail = (ImageDetailActivity) track(Screens.next());
        final ViewPager pager = detail.findViewById(R.id.vp);
        waitFor("the pages", () -> pager.getChildCount() > 0);
        // The viewer holds both pictures and opens at the tapped one, index 0.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        final com.github.chrisbanes.photoview.PhotoView page = (com.github.chrisbanes.photoview.PhotoView) pager.getChildAt(0);
        waitFor("the picture", () -> page.getDrawable() != null);

        // The sender's avatar offers an @ back in the chat.
        detail.findViewById(R.id.iv_avatar).performClick();
        android.app.Dialog who = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Picking the dialog's entry closes the viewer and leaves "@Bob " with its trailing space
        // in the chat's input.
        who.findViewById(R.id.tv_msg).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("@Bob ", ((android.widget.EditText) chat.findViewById(R.id.et)).getText().toString());
    }

    @Test
    public void incomingVideoPlaysFullScreenThroughTheCache() throws Exception {
        ChatActivity chat = chatOf("13900041081", "13900041082");
        ImPeer peer = connect(bob, 0);
        String url = upload("video/bob-81.mp4", CLIP);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO, media(url));
        VideoHolder row = lastRow(chat, VideoHolder.class);

        tap(row.itemView.findViewById(R.id.rl_click_left), false);
        VideoDetailActivity detail = (VideoDetailActivity) track(Screens.next());
        Screens.idle(100);
        VideoView video = detail.findViewById(R.id.videoView);
        String playing = Shadows.shadowOf(video).getVideoURIString();
        assertTrue(playing, playing.startsWith("http://127.0.0.1:") && !playing.equals(url));
        assertArrayEquals("the cache serves the same bytes", CLIP, get(playing));
        assertEquals(ShadowVideoView.START, Shadows.shadowOf(video).getCurrentVideoState());

        // The device's player gets ready: the page loops it and the progress bar spans it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The page's player is prepared by hand with a 3000 ms duration, then handed to the page's
        // listener.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(playing);
        player.prepare();
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        // The bar's maximum equals the duration in milliseconds.
        assertEquals(3000, ((android.widget.ProgressBar) detail.findViewById(R.id.progressBar)).getMax());
        assertEquals(View.GONE, detail.findViewById(R.id.progressBar_center).getVisibility());
    }

    /** A video swiped away before its player got ready stays paused once it is ready. */
    @Test
    public void videoSwipedAwayBeforeItIsReadyStaysPaused() throws Exception {
        ChatActivity chat = chatOf("13900041141", "13900041142");
        ImPeer peer = connect(bob, 0);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO, media(upload("video/bob-111a.mp4", CLIP)));
        VideoHolder first = lastRow(chat, VideoHolder.class);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO, media(upload("video/bob-111b.mp4", CLIP)));
        waitFor("two videos", () -> rows(chat, VideoHolder.class).size() == 2);

        tap(first.itemView.findViewById(R.id.rl_click_left), false);
        VideoDetailActivity detail = (VideoDetailActivity) track(Screens.next());
        Screens.idle(100);
        ViewPager pager = detail.findViewById(R.id.vp);
        assertEquals(0, pager.getCurrentItem());
        // The first page's own VideoView, read through the adapter before swiping.
        VideoView video = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.videoView);
        assertEquals(ShadowVideoView.START, Shadows.shadowOf(video).getCurrentVideoState());
        // Swiped to the second video before the first page's player reported ready.
        pager.setCurrentItem(1);
        Screens.idle(100);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(Shadows.shadowOf(video).getVideoURIString());
        player.prepare();
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Getting ready after the swipe pauses the video instead of starting it.
        assertEquals(ShadowVideoView.PAUSE, Shadows.shadowOf(video).getCurrentVideoState());
    }

    // A plain GET that reads the whole body; read returns -1 at the end, which ends the loop, and
    // the connection is closed in finally.
    static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
