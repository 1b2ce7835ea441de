package sj.im.iron;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

import io.reactivex.subjects.BehaviorSubject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.event.SingEvent;
import sj.im.iron.http.HttpResponse;
import sj.im.iron.http.service.InvitationApiService;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.RestServer;
import sj.im.iron.stub.Users;
import sj.im.iron.utils.DownLoadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Getui client id, push and IM notifications, downloads, and the invitation call. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Seven-digit prefix to which each test appends four digits, e.g. "1390006" + "1001" gives
     * "13900061001", so every test signs in as its own backend user and no state is shared.
     */
    private static final String PHONE = "1390006";

    // ---- push client id ------------------------------------------------------------------------

    @Test
    public void clientIdIsSavedAndSentToTheBackendWhenLoggedIn() throws Exception {
        Users.User user = Session.signIn(PHONE + "1001", "小推", 0);
        // Runs whatever sign-in and startup posted to the main looper before the client id is
        // read.
        Screens.idle(0);
        String clientId = PushManager.getInstance().getClientid(BaseApplication.getContext());
        assertNotNull(clientId);
        assertEquals(clientId, SPManager.getUserPushId());
        // The backend learns the id asynchronously, so the test polls the backend user's pushCode
        // instead of asserting it at once.
        Screens.waitFor("the push id sent", () -> clientId.equals(user.pushCode));
    }

    // ---- notifications -------------------------------------------------------------------------

    @Test
    public void pushedMessageRaisesANotificationThatOpensHome() throws Exception {
        Session.signIn(PHONE + "1003", "小推", 0);
        Screens.idle(0);
        // The expected mapping is "nick" to the notification title and "title" to its text.
        String payload = "{\"nick\":\"铁群\",\"title\":\"今晚八点群里唱K\"}";
        // Hands the UTF-8 bytes to the push SDK as a transmitted message; the idle after it runs
        // the notification work it posted.
        assertTrue(PushManager.getInstance().deliverTransmit(payload.getBytes(StandardCharsets.UTF_8)));
        Screens.idle(0);

        Notification notification = notifications().getNotification(0);
        assertEquals("铁群", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("今晚八点群里唱K", notification.extras.getString(Notification.EXTRA_TEXT));
        assertOpensHome(notification);
    }

    @Test
    public void imMessageNotifiesOnlyWhileNoScreenIsActive() throws Exception {
        Users.User me = Session.signIn(PHONE + "1004", "小推", 0);
        // Keeps the controller rather than using Screens.launch, so pause and resume can switch
        // whether a screen of the app is in front.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The app's IM connection must be online as this user before the peer's group messages can
        // reach it.
        Session.awaitIm(me.id);
        try (ImPeer peer = new ImPeer(PHONE + "1005", "小李", 0)) {
            peer.next(2, 2);
            Groups.Group group = Groups.create(peer.user.id, "K歌群");
            group.addMember(me.id, Groups.ROLE_MEMBER);

            // No screen is resumed now, so a message is expected to raise a notification.
            home.pause();
            sendText(peer, group.id, "晚上唱K");
            Screens.waitFor("a notification", () -> notifications().getNotification(0) != null);
            Notification notification = notifications().getNotification(0);
            // No member list is stored for the group yet, so no sender name is available for the
            // title.
            assertNull("the group was never opened: no sender name", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            assertEquals("晚上唱K", notification.extras.getString(Notification.EXTRA_TEXT));
            assertOpensHome(notification);

            // With the home screen in front, the message is only counted as unread; the assertion
            // at the end of this block checks that notification 0 still holds the first text.
            home.resume();
            sendText(peer, group.id, "在吗");
            Screens.waitFor("two unread", () -> MainActivity.unreadCountMap.get(group.id) == 2);
            Thread.sleep(300);   // the IM thread goes on to NotifiManager after counting
            Screens.idle(0);
            assertEquals("none while the app is in front", "晚上唱K",
                    notifications().getNotification(0).extras.getString(Notification.EXTRA_TEXT));

            // Paused again, and the members are then written to Realm, so the next notification
            // can take its title from the stored markup name.
            home.pause();
            // the group's members as the chat screen stores them once it is opened
            RealmManager.getRealm().executeTransaction(realm -> RealmManager.copyMemberListToRealm(group.id,
                    Collections.singletonList(IMBase.MBIMGroupMember.newBuilder()
                            .setUserId(peer.user.id).setGroupId(group.id).setMarkupName("小李").build())));
            sendText(peer, group.id, "八点开始");
            Screens.waitFor("the notification with the markup name", () -> "八点开始".equals(notifications().getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
            notification = notifications().getNotification(0);
            assertEquals("小李", notification.extras.getString(Notification.EXTRA_TITLE));
            assertOpensHome(notification);

            // an @-mention shows its text, not the JSON it travels in
            send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT,
                    "{\"to\":" + me.id + ",\"text\":\"@小推 相机别忘了\"}");
            // The mention travels as JSON with "to" and "text"; only its "text" field is expected
            // as the notification text.
            Screens.waitFor("the mention's notification", () -> "@小推 相机别忘了".equals(notifications().getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
        }
    }

    // ---- downloads -----------------------------------------------------------------------------

    @Test
    public void lyricsAreDownloadedOnceThenServedFromTheCache() throws Exception {
        Session.signIn(PHONE + "1006", "小推", 0);
        // Registered with the default EventBus in a try/finally, so no subscriber is left on the
        // shared bus for a later test.
        SingListener listener = new SingListener();
        List<SingEvent> events = listener.events;
        EventBus.getDefault().register(listener);
        try {
            // The expected result is one SingEvent whose path is lrc/<song name>.lrc under the
            // external cache directory.
            DownLoadManager.downLoadFile("铁群之歌", "群主乐队", RestServer.baseUrl() + "lrc/2.lrc", 2, false);
            Screens.waitFor("the download event", () -> events.size() == 1);
            File lrc = new File(events.get(0).path);
            assertEquals(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "lrc/铁群之歌.lrc"), lrc);
            assertTrue(new String(Files.readAllBytes(lrc.toPath()), StandardCharsets.UTF_8).contains("我们在一个群里相遇"));

            // With the last argument true and an address nothing listens on, the second event is
            // already recorded when the call returns and names the same file, so it comes from the
            // cache and not from the network.
            DownLoadManager.downLoadFile("铁群之歌", "群主乐队", "http://127.0.0.1:1/unreachable.lrc", 2, true);
            assertEquals(2, events.size());
            assertEquals(lrc.getPath(), events.get(1).path);
        } finally {
            EventBus.getDefault().unregister(listener);
        }
    }

    // ---- the remaining public call --------------------------------------------------------------

    @Test
    public void invitationServiceReturnsTheInvitationUrl() throws Exception {
        Users.User me = Session.signIn(PHONE + "1008", "小推", 0);
        Groups.Group group = Groups.create(me.id, "K歌群");
        RESTGroup.CreateInvitationReq req = RESTGroup.CreateInvitationReq.newBuilder()
                .setGroupId(group.id).setContent("一起来唱K").build();
        List<HttpResponse> replies = new ArrayList<>();
        // Bound to a BehaviorSubject that never emits, so the lifecycle never cuts the call short;
        // an error is only printed, and the wait below then times out.
        io.reactivex.Observable.wrap(InvitationApiService.create(req,
                com.trello.rxlifecycle2.RxLifecycle.<RESTBase.RESTBaseResultModel, Integer>bind(BehaviorSubject.<Integer>create())))
                .subscribe(replies::add, Throwable::printStackTrace);
        Screens.waitFor("a reply", () -> !replies.isEmpty());
        // mData is cast to the invitation response type; mCode 0 marks success.
        RESTGroup.CreateInvitationResp resp = (RESTGroup.CreateInvitationResp) replies.get(0).mData;
        assertEquals(0, replies.get(0).mCode);
        assertTrue(resp.getUrl().startsWith(RestServer.baseUrl() + "invite/"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    public static class SingListener {
        /**
         * Synchronized because the download may post its event from another thread while the test
         * thread reads the list size.
         */
        final List<SingEvent> events = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void sing(SingEvent event) {
            events.add(event);
        }
    }

    private static void sendText(ImPeer peer, long groupId, String text) throws Exception {
        send(peer, groupId, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT, text);
    }

    /**
     * Sends the group message as the peer, with System.nanoTime() giving each message its own
     * value in that argument, then reads the peer's next frame with ids 6 and 12 before returning,
     * so each send finishes its exchange before the caller waits on the app.
     */
    private static void send(ImPeer peer, long groupId, IMCommandTypes.MBIMMessageType type, String content) throws Exception {
        peer.send(6, 11, System.nanoTime(), IMMsg.MBIMPduGroupMessageSendReq.newBuilder()
                .setGroupId(groupId).setFrom(peer.user.id)
                .setContentType(type)
                .setContent(content).setSendTime(System.currentTimeMillis()).build());
        peer.next(6, 12);
    }

    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Checks both the component saved in the PendingIntent and that sending it actually starts
     * MainActivity; getNextStartedActivity removes that intent from the shadow queue.
     */
    private static void assertOpensHome(Notification notification) throws Exception {
        PendingIntent tap = notification.contentIntent;
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(tap).getSavedIntent().getComponent().getClassName());
        tap.send();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
