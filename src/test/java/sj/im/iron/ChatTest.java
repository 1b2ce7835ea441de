/*
 * Robolectric tests that drive the app's home and chat screens against in-process IM, group, user
 * and media servers, with an ImPeer raw client playing the second group member. homeWithGroup
 * signs in a fresh user, creates the group, joins the peer and opens MainActivity. openChat then
 * taps the group's row and builds the ChatActivity it asked for. say and send push traffic in each
 * direction. Assertions read the chat's shown texts through Screens.texts and the ChatBean and
 * GroupMember rows in Realm. The static phone counter and send-time set carry over between tests,
 * while the screens and peers lists are undone in tearDown.
 */
package sj.im.iron;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import io.realm.RealmResults;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.im.ChatActivity;
import sj.im.iron.im.MainActivity;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMCommandTypes.MBIMMessageType;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.ImCommands;
import sj.im.iron.stub.ImServer;
import sj.im.iron.stub.QiniuStore;
import sj.im.iron.stub.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat (history, sending, receiving): a user on this phone and another member on a raw IM
 * client in one group on the stand-ins, the chat opened from home as a tap on the group's row. A
 * tall screen, so a chat's rows are all on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class ChatTest {

    /** Phone numbers 1390003xxxx, one set per test: the stand-ins' state lives for the whole JVM. */
    private static int nextPhone;
    /** Send times of the other member's messages: unique, as ChatBean is keyed by sendTime. */
    private static final Set<Long> SEND_TIMES = new HashSet<>();

    /**
     * Controllers in the order opened, so index 0 is home and the last entry is the screen in
     * front. back() and tearDown rely on this order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Every raw client opened in the test, including those replaced by reconnect, so tearDown can
     * close them all.
     */
    private final List<ImPeer> peers = new ArrayList<>();

    private Users.User me;
    /**
     * Replaced on every reconnect(), so lambdas and helpers must read this field at call time
     * rather than keep an earlier ImPeer.
     */
    private ImPeer peer;
    private Groups.Group group;
    private MainActivity home;
    /**
     * Set by openChat. list(), rows(), texts(), row() and send() all read it, so they need
     * openChat to have run. After back() it still refers to the finished chat.
     */
    private ChatActivity chat;

    /**
     * Robolectric empties the main looper's queue after each test. An EventBus post to a MAIN
     * subscriber pending then leaves the bus's main-thread poster waiting for a message that never
     * comes, so no MAIN subscriber hears anything again. A phone never drops its queue: each test
     * starts with a fresh default EventBus (and click debounce).
     */
    @Before
    public void setUp() throws Exception {
        Screens.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        for (ImPeer p : peers) {
            p.close();
        }
        // the screens still open leave the EventBus, and what was posted to them is let through
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity a = screens.get(i).get();
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
        Screens.idle(0);
    }

    // ---- jobs ------------------------------------------------------------------------------------

    /**
     * Opening a group stores its members and shows its recent history, every row type; opened
     * again, it shows the stored rows and fetches what came while the user was offline, each
     * message once with its own content (the voice clip once fetched).
     */
    @Test
    public void openChat_showsRecentHistory_thenStoredRowsPlusUnread() throws Exception {
        // Six messages spaced 10 s apart between 60 s and 10 s ago, plus a group notice, all sent
        // before the phone's IM login.
        homeWithGroup(() -> {
            say(MBIMMessageType.MESSAGE_TYPE_TEXT, "早上好", -60000);
            say(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, at(me.id, "@阿明 看公告"), -50000);
            say(MBIMMessageType.MESSAGE_TYPE_IMAGE, media("a.png"), -40000);
            say(MBIMMessageType.MESSAGE_TYPE_VIDEO, media("b.mp4"), -30000);
            say(MBIMMessageType.MESSAGE_TYPE_VOICE, media("c.aac"), -20000);
            say(MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, "{\"amount\":200,\"type\":1,\"size\":2,\"text\":\"群发红包\"}", -10000);
            ImCommands.postDynamic(group.id, peer.user.id, "周六爬山");
        });
        // Seven is the six messages plus the notice.
        await("the unread count on home", () -> "7".equals(homeCount()));
        openChat();

        // The red envelope row reads 群红包 rather than its JSON text.
        awaitTexts("早上好", "@阿明 看公告", "群红包", "周六爬山");
        // Each of the seven messages becomes exactly one row and one stored ChatBean.
        assertEquals(7, rows());
        assertEquals(7, stored().size());
        // Member names come from the stored GroupMember rows, read through Realm's generated
        // accessor.
        GroupMember other = RealmManager.getRealm().where(GroupMember.class).equalTo("userId", peer.user.id).findFirst();
        assertEquals("阿红", other.realmGet$markupName());
        assertTrue(texts().contains("阿红"));

        back();
        // Uploads the clip for d.aac, so the voice message sent while offline has a file to fetch
        // into the voice cache checked below.
        MediaTest.upload("d.aac", MediaTest.CLIP);
        offline(() -> {
            say(MBIMMessageType.MESSAGE_TYPE_TEXT, "你在线吗", -4000);
            say(MBIMMessageType.MESSAGE_TYPE_VOICE, media("d.aac"), -3000);
            say(MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, "{\"amount\":100,\"type\":1,\"size\":1,\"text\":\"群发红包\"}", -2000);
            say(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, at(me.id, "@阿明 晚上见"), -1000);
            ImCommands.postDynamic(group.id, peer.user.id, "周日聚餐");
        });
        // Five is the four offline messages plus the second notice. The count starts again from
        // zero after the chat was opened and left.
        await("the unread count on home", () -> "5".equals(homeCount()));
        openChat();
        awaitTexts("早上好", "周六爬山", "你在线吗", "@阿明 晚上见", "周日聚餐");
        final File clips = new File(chat.getExternalCacheDir(), "voice");
        // Waits for one file in the voice cache and at least 12 rows (7 earlier plus 5 fetched).
        await("the clip fetched", () -> clips.list() != null && clips.list().length == 1 && rows() >= 12);
        // Extra looper time before the exact counts, so a message delivered twice would show up as
        // a 13th row.
        Screens.idle(300);
        assertEquals(12, rows());
        assertEquals(12, stored().size());
        // One red envelope from each session, both shown under the same label.
        assertEquals(2, Collections.frequency(texts(), "群红包"));
    }

    /**
     * Pulling the list down prepends the older messages before the first shown; media among
     * them are stored as the recent history stores them.
     */
    @Test
    public void pullDown_loadsOlderMessages() throws Exception {
        // Three media messages, then texts 第1条 to 第25条 sent from 29 s to 5 s ago (−30000 +
        // i·1000), 28 messages in all.
        homeWithGroup(() -> {
            say(MBIMMessageType.MESSAGE_TYPE_IMAGE, media("e.png"), -40000);
            say(MBIMMessageType.MESSAGE_TYPE_VIDEO, media("f.mp4"), -39000);
            say(MBIMMessageType.MESSAGE_TYPE_VOICE, media("g.aac"), -38000);
            for (int i = 1; i <= 25; i++) {
                say(MBIMMessageType.MESSAGE_TYPE_TEXT, "第" + i + "条", -30000 + i * 1000);
            }
        });
        openChat();
        awaitTexts("第25条");
        // The first page shows only the newest 20, 第6条 to 第25条, so 第5条 and the three media
        // messages are left out.
        assertEquals(20, rows());
        assertFalse(texts().contains("第5条"));

        pull();
        // The pull adds the remaining 8, the media and 第1条 to 第5条.
        await("28 rows", () -> rows() == 28);
        assertEquals(28, stored().size());
        // Image and video are stored as the bare URL taken out of their media-url JSON.
        assertEquals(QiniuStore.downloadHost() + "e.png", stored(MBIMMessageType.MESSAGE_TYPE_IMAGE).realmGet$content());
        assertEquals(QiniuStore.downloadHost() + "f.mp4", stored(MBIMMessageType.MESSAGE_TYPE_VIDEO).realmGet$content());
        // voice keeps its JSON: a tap on the row fetches the clip
        assertEquals(media("g.aac"), stored(MBIMMessageType.MESSAGE_TYPE_VOICE).realmGet$content());
        // The prepended rows sit above the viewport, and row() and texts() only see laid-out
        // children.
        scrollTo(0);
        awaitTexts("第1条", "第5条");
    }

    /** A pull in a chat with no messages yet asks for nothing, and the chat goes on. */
    @Test
    public void pullDown_inEmptyChat_asksNothing() throws Exception {
        homeWithGroup();
        openChat();
        pull();
        // An ago of 0 stamps the message with the current time.
        say(MBIMMessageType.MESSAGE_TYPE_TEXT, "有人吗", 0);
        awaitTexts("有人吗");
        // the message under its time divider
        assertEquals(2, rows());
    }

    /** A text goes out as (6,11), shows at once under a time divider, and the reply gives its id. */
    @Test
    public void sendText_showsRow_reachesOtherMember_storesMessageId() throws Exception {
        homeWithGroup();
        openChat();

        send("今晚吃什么");
        send("火锅吧");
        // Waits for two pushes to the other member and fetches both messages.
        List<IMBase.MBIMGroupMessage> got = received(2);
        assertEquals("今晚吃什么", got.get(0).getContent());
        // Relies on the server returning messages in the order they were sent.
        assertEquals(MBIMMessageType.MESSAGE_TYPE_TEXT, got.get(1).getContentType());
        assertEquals("火锅吧", got.get(1).getContent());
        assertEquals(me.id, got.get(1).getFrom());

        awaitTexts("今晚吃什么", "火锅吧");
        // one divider above the first of two messages sent within 5 minutes
        assertEquals(3, rows());
        // The lambda reads got, which is final in effect, so it can be used inside the await.
        await("message ids from the (6,12) replies", () -> stored(got.get(0).getId()) != null && stored(got.get(1).getId()) != null);
        assertTrue(stored(got.get(1).getId()).realmGet$isSelf());
        assertTrue(stored(got.get(1).getId()).realmGet$isSuccess());
    }

    /** The avatar dialog's "@" fills in "@name ", which goes out as an @-mention of that member. */
    @Test
    public void mention_fromAvatarDialog_reachesMember_andMentionsArriveLive() throws Exception {
        homeWithGroup();
        openChat();
        say(MBIMMessageType.MESSAGE_TYPE_TEXT, "谁有空", 0);
        awaitTexts("谁有空");

        // Only rows from other members have the left avatar. A tap on it opens the member dialog.
        row("谁有空").findViewById(R.id.iv_avatar_left).performClick();
        Screens.idle(0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("阿红", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());
        // The dialog's message action writes "@name " into the input field. The next line checks
        // it.
        dialog.findViewById(R.id.tv_msg).performClick();
        EditText et = chat.findViewById(R.id.et);
        assertEquals("@阿红 ", et.getText().toString());
        et.append("我有空");
        // The send key on the input field triggers sending, as a keyboard's send button would.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);

        IMBase.MBIMGroupMessage sent = received(1).get(0);
        assertEquals(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, sent.getContentType());
        JsonObject json = JsonParser.parseString(sent.getContent()).getAsJsonObject();
        // The mention carries the member's user id in "to" and the whole typed text in "text".
        assertEquals(peer.user.id, json.get("to").getAsLong());
        assertEquals("@阿红 我有空", json.get("text").getAsString());
        awaitTexts("@阿红 我有空");

        // An incoming mention of this user also shows live.
        say(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, at(me.id, "@阿明 好的"), 0);
        awaitTexts("@阿红 我有空", "@阿明 好的");
    }

    /**
     * Another member's messages reach home as an unread count (no notification while a screen
     * is in front), and the open chat as rows.
     */
    @Test
    public void receive_countsOnHome_thenArrivesLiveInOpenChat() throws Exception {
        homeWithGroup();
        // Sent 10 minutes ago, which later forces a time divider above the next message.
        say(MBIMMessageType.MESSAGE_TYPE_TEXT, "有人吗", -10 * 60000);
        await("the unread count on home", () -> "1".equals(homeCount()));
        // Home is in front, so no notification is posted.
        assertEquals(0, Shadows.shadowOf(notifications()).size());

        openChat();
        awaitTexts("有人吗");
        assertEquals(1, rows());
        say(MBIMMessageType.MESSAGE_TYPE_TEXT, "在吗", 0);
        awaitTexts("有人吗", "在吗");
        // the last message was 10 minutes ago: a time divider goes above the new one
        assertEquals(3, rows());
        // MainActivity.unreadCountMap is static and opening the chat sets this group to 0. The
        // cast unboxes the Integer so assertEquals(long, long) is chosen.
        assertEquals(0, (int) MainActivity.unreadCountMap.get(group.id));
        await("both stored", () -> stored().size() >= 2);
    }

    /** A text and an @ sent while the IM server is down show failed, and a tap resends them. */
    @Test
    public void sendWhileImDown_showsFailed_retryTapSendsIt() throws Exception {
        homeWithGroup();
        openChat();

        ImServer.stop();
        // Waits until the app's IM service sees the drop, so the sends below really go out while
        // disconnected.
        await("the connection down", () -> !IMCloudManager.getService().isConnected());
        send("断网了");
        send("@阿红 收到吗");
        awaitTexts("断网了", "@阿红 收到吗");
        View failedText = row("断网了").findViewById(R.id.iv_send_failed);
        View failedAt = row("@阿红 收到吗").findViewById(R.id.iv_send_failed);
        // isShown() is checked right after the rows appear, with no wait for a send timeout.
        assertTrue(failedText.isShown());
        assertTrue(failedAt.isShown());
        await("both stored as failed", () -> failedStored() == 2);

        ImServer.start();
        // Needs both the server's view and the app's own connection before any retry.
        await("the app back online", () -> ImServer.isOnline(me.id) && IMCloudManager.getService().isConnected());
        // Restarting the server dropped the raw client, which must log in again to receive the
        // resent messages.
        reconnect();
        failedText.performClick();
        failedAt.performClick();
        // The failed mark is hidden synchronously inside the click, before any looper time.
        assertFalse(failedText.isShown());
        assertFalse(failedAt.isShown());

        List<IMBase.MBIMGroupMessage> got = received(2);
        assertEquals("断网了", got.get(0).getContent());
        assertEquals(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, got.get(1).getContentType());
        // The resent @ keeps its mention target.
        assertEquals(peer.user.id, JsonParser.parseString(got.get(1).getContent()).getAsJsonObject().get("to").getAsLong());
        await("both stored as sent", () -> failedStored() == 0);
    }

    /** A group activity notice shows as a notice row, live and stored. */
    @Test
    public void activityNotice_showsAsNoticeRow() throws Exception {
        homeWithGroup();
        openChat();
        // A group activity notice, sent through ImCommands rather than as a chat message.
        ImCommands.postDynamic(group.id, peer.user.id, "本周五群主请客");
        awaitTexts("本周五群主请客");
        await("stored", () -> stored().size() == 1);
        // Notices are stored with content type 10, outside the MBIMMessageType values used here.
        assertEquals(10, stored().get(0).realmGet$contentType());
        // Notice rows carry no left avatar, which sets them apart from member messages.
        assertNull(row("本周五群主请客").findViewById(R.id.iv_avatar_left));
    }

    /**
     * With no screen of the app in front, another member's message raises a notification (not
     * a notice) whose tap opens home.
     */
    @Test
    public void backgroundMessage_raisesNotification_tapOpensHome() throws Exception {
        homeWithGroup();
        openChat();
        // After back() only home is left in screens, at index 0.
        back();
        // the phone's home button
        screens.get(0).pause().stop();

        say(MBIMMessageType.MESSAGE_TYPE_TEXT, "晚上见", 0);
        NotificationManager nm = notifications();
        await("a notification", () -> Shadows.shadowOf(nm).size() == 1);
        Notification n = Shadows.shadowOf(nm).getNotification(0);
        assertEquals("阿红", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("晚上见", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A notice arriving in the background is stored but does not replace or add to the shown
        // notification, as the unchanged text checks.
        ImCommands.postDynamic(group.id, peer.user.id, "群公告更新");
        await("the notice stored", () -> RealmManager.getRealm().where(ChatBean.class).equalTo("contentType", 10).findFirst() != null);
        assertEquals("晚上见", Shadows.shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Fires the notification's PendingIntent. Robolectric records the activity start instead
        // of launching it.
        n.contentIntent.send();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    // ---- rules -----------------------------------------------------------------------------------

    /**
     * The @ rule: "@name " of a member or "@所有人" makes a GROUP_AT {to, text}; an unknown name or a
     * name not ended by a space stays a plain text.
     */
    @Test
    public void mentionRule_memberOrAllWithSpace_elsePlainText() throws Exception {
        homeWithGroup();
        openChat();

        send("@阿红 开会");
        send("@所有人 开会");
        // An unknown name, even with a trailing space, is sent as plain text.
        send("@路人甲 你好");
        // The name is not followed by a space, so it stays plain text.
        send("找@阿红");
        List<IMBase.MBIMGroupMessage> got = received(4);
        assertEquals(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, got.get(0).getContentType());
        assertEquals(peer.user.id, JsonParser.parseString(got.get(0).getContent()).getAsJsonObject().get("to").getAsLong());
        assertEquals(MBIMMessageType.MESSAGE_TYPE_GROUP_AT, got.get(1).getContentType());
        // A mention of everyone uses 0 as its "to" id.
        assertEquals(0, JsonParser.parseString(got.get(1).getContent()).getAsJsonObject().get("to").getAsLong());
        assertEquals(MBIMMessageType.MESSAGE_TYPE_TEXT, got.get(2).getContentType());
        assertEquals("@路人甲 你好", got.get(2).getContent());
        assertEquals(MBIMMessageType.MESSAGE_TYPE_TEXT, got.get(3).getContentType());
        awaitTexts("@阿红 开会", "@所有人 开会", "@路人甲 你好", "找@阿红");
    }

    /** A send the server refuses (no longer a member: 458758) marks the row failed. */
    @Test
    public void refusedSend_marksRowFailed() throws Exception {
        homeWithGroup();
        openChat();
        // The member is removed only on the group server, so the app still shows the chat while
        // the server refuses the send.
        group.removeMember(me.id);

        send("还在吗");
        awaitTexts("还在吗");
        await("the failed mark", () -> row("还在吗").findViewById(R.id.iv_send_failed).isShown());
        await("stored as failed", () -> failedStored() == 1);
    }

    // ---- steps -----------------------------------------------------------------------------------

    private static String phone() {
        // Gives 11-digit numbers such as 13900030000 when nextPhone is 0. Each test uses two
        // numbers, one for the user and one for the peer.
        return String.format("1390003%04d", nextPhone++);
    }

    /** Me logged in with a group of my own, home open and online; the other member joined. */
    private void homeWithGroup() throws Exception {
        homeWithGroup(null);
    }

    /**
     * The same, with the group's history: what the other member says before this phone logs in to
     * the IM server.
     */
    private void homeWithGroup(Step history) throws Exception {
        // Signs this phone's user in before any screen exists.
        me = Session.signIn(phone(), "阿明", 10000);
        // nextPhone has already moved on, which keeps each test's group name unique.
        group = Groups.create(me.id, "饭搭子" + nextPhone);
        peer = peer("阿红");
        // The history runs before MainActivity starts, so it lies before this phone's IM login and
        // comes back as recent history or unread.
        if (history != null) {
            history.run();
        }
        // setup() takes home through create, start and resume.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        home = c.get();
        // Waits until the IM server counts this user as online.
        Session.awaitIm(me.id);
        // logging in this phone may have restarted the IM server, which drops the other member
        reconnect();
        // home has the group and its count: later pushes count on from there
        final RecyclerView rv = home.findViewById(R.id.rv_group);
        await("the group and its count on home", () -> rv.getChildCount() > 0 && MainActivity.unreadCountMap.containsKey(group.id));
        // Alternates real sleeps with looper runs ten times (about 400 ms), so work on other
        // threads has time to finish and a running looper to post its results to.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            Screens.idle(20);
        }
    }

    private void reconnect() throws Exception {
        // The replacement logs in with the same phone and name, so it is the same member. The
        // closed client stays in peers.
        peer.close();
        peer = new ImPeer(peer.user.phone, peer.user.name, 1000);
        peers.add(peer);
    }

    private ImPeer peer(String name) throws Exception {
        // A new user on a fresh phone number, added to the group as an ordinary member.
        ImPeer p = new ImPeer(phone(), name, 1000);
        peers.add(p);
        group.addMember(p.user.id, Groups.ROLE_MEMBER);
        return p;
    }

    /** Taps the group's row on home and starts the chat it asks for; home goes behind it. */
    private void openChat() {
        final RecyclerView rv = home.findViewById(R.id.rv_group);
        await("the group on home", () -> rv.getChildCount() > 0);
        // The test group is the only row, so child 0 is that group.
        rv.getChildAt(0).performClick();
        // Robolectric records startActivity without starting anything, so the chat is built from
        // the recorded intent.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses home as the system does when another activity covers it.
        screens.get(0).pause();
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        screens.add(c);
        chat = c.get();
        // The chat fetches and stores the group's members on opening. Waiting for this user's own
        // entry keeps later mention and name checks from running early.
        await("the members stored", () -> RealmManager.getRealm().where(GroupMember.class).equalTo("userId", me.id).findFirst() != null);
    }

    /** The chat's back arrow: the chat ends and home comes back. */
    private void back() {
        // The back arrow lives inside the toolbar layout, under iv_left.
        chat.findViewById(R.id.toolbar).findViewById(R.id.iv_left).performClick();
        assertTrue(chat.isFinishing());
        // Drives the finished chat through its ending lifecycle and drops it from screens, so home
        // is again the last entry.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        screens.get(0).resume();
        Screens.idle(0);
    }

    /** The count on the group's row on home, or null while it is hidden. */
    private String homeCount() {
        RecyclerView rv = home.findViewById(R.id.rv_group);
        // Returns null before the list has laid out its row.
        if (rv.getChildCount() == 0) {
            return null;
        }
        TextView count = rv.getChildAt(0).findViewById(R.id.tv_count);
        // A hidden badge counts as no unread, so callers can wait for an exact string.
        return count.isShown() ? count.getText().toString() : null;
    }

    /**
     * Like Runnable but allowed to throw, so history and offline steps can call say.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step while this phone is offline: the IM server restarts, and the other member
     * reconnects and runs the step before the app's reconnect timer (every 3 s) comes round.
     */
    private void offline(Step step) throws Exception {
        ImServer.stop();
        await("the connection down", () -> !IMCloudManager.getService().isConnected());
        // The app is down for only 500 ms, well inside its 3 s reconnect period, so the restart,
        // the peer's reconnect and the step all finish before the app returns.
        Thread.sleep(500);
        ImServer.start();
        reconnect();
        step.run();
        // Once the app is back, it fetches what the step sent as unread.
        await("the app back online", () -> ImServer.isOnline(me.id));
    }

    /** Drags the chat list down from its top and lets go. */
    private void pull() {
        RecyclerView rv = list();
        // Every event shares downTime t. Event times grow with y, from t + 120 to t + 800.
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Thirty moves of 20 px, from y = 120 to 700, a 600 px drag down from the touch at 100.
        for (int y = 120; y <= 700; y += 20) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        Screens.idle(0);
    }

    private void scrollTo(int row) {
        list().scrollToPosition(row);
        Screens.idle(100);
    }

    /** The shown row holding the text. */
    private View row(String text) {
        // Searches only laid-out children. The tall screen qualifier keeps a whole chat laid out.
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (Screens.texts(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row shows " + text + ": " + texts());
    }

    /** The other member sends a message, its send time `ago` ms from now. */
    private void say(MBIMMessageType type, String content, long ago) throws Exception {
        long t = System.currentTimeMillis() + ago;
        // Two messages in the same millisecond would collide on the ChatBean key. The later one is
        // pushed on, for example t to t + 1.
        while (!SEND_TIMES.add(t)) {
            t++;
        }
        // Sent as the raw group-message request (6,11), with the send time in both the frame and
        // the message.
        peer.send(6, 11, t, IMMsg.MBIMPduGroupMessageSendReq.newBuilder().setGroupId(group.id)
                .setFrom(peer.user.id).setContentType(type).setContent(content).setSendTime(t).build());
        // Blocks for the (6,12) reply. A nonzero result code fails the test here, before the app
        // is involved.
        assertEquals(0, IMMsg.MBIMPduGroupMessageSendResp.parseFrom(peer.next(6, 12).body).getResultCode());
    }

    private static String at(long to, String text) {
        // The GROUP_AT content: the mentioned user's id under "to" and the full text under "text".
        JsonObject o = new JsonObject();
        o.addProperty("to", to);
        o.addProperty("text", text);
        return o.toString();
    }

    private static String media(String name) {
        // Built by concatenation, so name must not contain characters that need JSON escaping.
        return "{\"media-url\":\"" + QiniuStore.downloadHost() + name + "\"}";
    }

    /** Types the text and presses the keyboard's send key. */
    private void send(String text) {
        EditText et = chat.findViewById(R.id.et);
        // The text replaces whatever the field held, for example a mention filled in earlier.
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Screens.idle(0);
    }

    /**
     * The next n messages pushed to the other member, fetched as its app would: (6,13) each, then
     * (6,15) for their ids.
     */
    private List<IMBase.MBIMGroupMessage> received(int n) throws Exception {
        // One get request collects the ids of all n notifications, answered by a single (6,16)
        // reply.
        IMMsg.MBIMPduGroupMessageGetReq.Builder get = IMMsg.MBIMPduGroupMessageGetReq.newBuilder().setGroupId(group.id);
        for (int i = 0; i < n; i++) {
            // the app sends once its Realm write is done, on the main looper: keep it running
            final ImPeer.Frame[] notify = new ImPeer.Frame[1];
            // The lambda stores the polled frame in a one-element array, because it cannot assign
            // a local variable.
            await("a message for the other member", () -> (notify[0] = peer.poll(6, 13)) != null);
            get.addMessageIdList(IMMsg.MBIMPduGroupMessageNotify.parseFrom(notify[0].body).getMessageId());
        }
        // A plain request, with no send time in the frame.
        peer.send(6, 15, null, get.build());
        // Messages come back in the server's order, which the callers' index checks rely on.
        return IMMsg.MBIMPduGroupMessageGetResp.parseFrom(peer.next(6, 16).body).getMessageListList();
    }

    private static NotificationManager notifications() {
        // Robolectric's NotificationManager, whose shadow lists posted notifications for the
        // background tests.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private RecyclerView list() {
        return chat.findViewById(R.id.recyclerView);
    }

    /** Rows of the chat, without the list's pull-down header. */
    private int rows() {
        // For example, an empty chat has an adapter count of 1 and gives 0.
        return list().getAdapter().getItemCount() - 1;
    }

    private List<String> texts() {
        // Covers the whole chat screen, not just the list, so toolbar texts are included too.
        return Screens.texts(chat);
    }

    private void awaitTexts(final String... wanted) {
        // The state supplier adds the currently shown texts to a timeout report.
        await("texts on the chat", () -> "shown: " + texts(), () -> {
            List<String> t = texts();
            for (String w : wanted) {
                if (!t.contains(w)) {
                    return false;
                }
            }
            return true;
        });
    }

    private RealmResults<ChatBean> stored() {
        // All of this group's messages, queried afresh on each call.
        return RealmManager.getRealm().where(ChatBean.class).equalTo("groupId", group.id).findAll();
    }

    private int failedStored() {
        int n = 0;
        for (ChatBean bean : stored()) {
            // Counts rows whose isSuccess is false, both those that failed and those not yet
            // confirmed.
            n += bean.realmGet$isSuccess() ? 0 : 1;
        }
        return n;
    }

    private ChatBean stored(long msgId) {
        // Looks up by server message id across every group. It is null until the (6,12) reply has
        // been stored.
        return RealmManager.getRealm().where(ChatBean.class).equalTo("msgId", msgId).findFirst();
    }

    private ChatBean stored(MBIMMessageType type) {
        // The first stored message of that type. Callers use it where the group holds just one
        // message of the type.
        return RealmManager.getRealm().where(ChatBean.class).equalTo("groupId", group.id)
                .equalTo("contentType", type.getNumber()).findFirst();
    }

    private static void await(String what, BooleanSupplier condition) {
        // Without a state supplier, a timeout reports only the description.
        await(what, null, condition);
    }

    /** Polls as Screens.waitFor does, the looper running 20 ms a step. */
    private static void await(String what, Supplier<String> state, BooleanSupplier condition) {
        try {
            // Gives up after 10 s.
            Screens.waitFor(what, 10000, 20, 20, state, condition);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so the many lambda and helper callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }
}
