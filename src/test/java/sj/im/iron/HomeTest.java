/*
 * Drives the home screen, MainActivity, under Robolectric against the IM server in ImServer and
 * the group store in Groups. Each test signs a user in through Session and launches screens
 * through Screens. ImPeer plays a second member whose messages the server relays to the app. The
 * login test takes the user's AES key away and restarts ImServer, to show that the app keeps
 * reconnecting until it is let in. The list test seeds groups and messages before and after home
 * opens, and reads the rows back as "title count" strings through rows and awaitRows. The last
 * test posts EventBus refresh events and checks which screen each home button starts.
 */
package sj.im.iron;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sj.im.iron.data.event.GoMain;
import sj.im.iron.data.event.MainRefresh;
import sj.im.iron.im.ChatActivity;
import sj.im.iron.im.CreateGroupActivity;
import sj.im.iron.im.MainActivity;
import sj.im.iron.im.SearchGroupActivity;
import sj.im.iron.im.core.imhandler.LoginRespHandler;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.ImServer;
import sj.im.iron.stub.Users;
import sj.im.iron.user.UpDateUserDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The IM login and its reconnect, and home: the user's groups, unread counts, ways on. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * A fresh default EventBus (and click debounce) per test: the last test's screens stay subscribed
     * to the old one, and Robolectric drops the main looper's messages at a test's end, one of which
     * may be the old bus's main-thread delivery.
     */
    @Before
    public void freshProcess() throws Exception {
        Screens.freshProcess();
    }

    @Test
    public void homeLogsInToIm_refusedAppRetriesUntilAccepted() throws Exception {
        // Signing in only prepares the user and the session. The IM connection comes up once
        // MainActivity runs, which is why awaitIm follows the launch.
        Users.User me = Session.signIn("13900010001", "小七", 0);
        Screens.launch(MainActivity.class);
        Session.awaitIm(me.id);
        // Checks the app's side as well as the server's. loggedIn is a static flag that the test
        // clears by hand further down.
        assertTrue(LoginRespHandler.loggedIn);

        // The stand-in refuses the app's own login while it has no AES key for the user; the app
        // keeps reconnecting and gets in once the key is back.
        String key = me.aesKey;
        me.aesKey = null;
        // Cleared by hand so that the final wait can only pass after a fresh login response sets
        // the flag again, not on the value left over from the first login.
        LoginRespHandler.loggedIn = false;
        // The restart drops the app's socket and sends the app down its reconnect path while the
        // key is still missing.
        ImServer.stop();
        ImServer.start();
        // A real one-second pause gives the app time to try and be refused at least once. isOnline
        // then shows that no attempt got in while the key was absent.
        Thread.sleep(1000);
        assertFalse(ImServer.isOnline(me.id));
        me.aesKey = key;
        // Polls for up to 10 s in 20 ms steps. Both conditions must hold, so a server-side session
        // alone does not pass.
        Screens.waitFor("the app's login accepted", 10000, 20, () -> ImServer.isOnline(me.id) && LoginRespHandler.loggedIn);
    }

    @Test
    public void homeListsGroupsNewestFirst_countsAnotherMembersMessage_tapOpensChat() throws Exception {
        Users.User me = Session.signIn("13900010002", "十八", 0);
        // Two groups in a known creation order. The expected row orders below show that a group
        // with a newer message moves above the other one.
        Groups.Group older = Groups.create(me.id, "早起群");
        Groups.Group newer = Groups.create(me.id, "夜猫群");
        // Sent while the app is away: the server's unread count (6,33) brings it.
        try (ImPeer early = new ImPeer("13900010003", "老铁", 0)) {
            older.addMember(early.user.id, Groups.ROLE_MEMBER);
            newer.addMember(early.user.id, Groups.ROLE_MEMBER);
            // Waits for the (2,2) frame that follows the (2,1) login the ImPeer constructor wrote,
            // so the message does not go out before the login.
            early.next(2, 2);
            say(early, older, "早");
            // Waiting for (6,12) before the try block closes the socket means the server has
            // handled the message before the peer disconnects.
            early.next(6, 12);
        }

        MainActivity home = Screens.launch(MainActivity.class);
        Session.awaitIm(me.id);
        RecyclerView rv = home.findViewById(R.id.rv_group);
        // Only older has a message, so it shows a count of 1 and sorts first. Newer's count view
        // is hidden, which rows reports as "-".
        awaitRows(rv, "早起群 1", "夜猫群 -");

        // Sent while home is open: pushed (6,13), fetched (6,15) and counted by the app.
        try (ImPeer peer = new ImPeer("13900010003", "老铁", 0)) {
            peer.next(2, 2);
            say(peer, newer, "晚上好");
            // Newer now holds the latest message and moves to the top, while older keeps its count
            // of 1.
            awaitRows(rv, "夜猫群 1", "早起群 1");
        }

        // Row 0 is newer after the reorder above.
        rv.getChildAt(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent the tap
        // produced is read back here.
        Intent chat = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(newer.id, ((RESTGroup.SimpleGroupInfo) chat.getSerializableExtra("data")).getGroupId());
        // The chat receives the unread count as it was before the tap (1), while home's static map
        // for that group is already back to 0.
        assertEquals(1, chat.getIntExtra("count", -1));
        assertEquals(0, MainActivity.unreadCountMap.get(newer.id).intValue());
    }

    @Test
    public void refreshEventsReloadGroups_buttonsLeadToSearchCreateProfile() throws Exception {
        Users.User me = Session.signIn("13900010004", "刷新", 0);
        MainActivity home = Screens.launch(MainActivity.class);
        RecyclerView rv = home.findViewById(R.id.rv_group);

        // Created behind the app's back, so the list can only learn of it from the event posted
        // next.
        Groups.create(me.id, "新建的群");
        EventBus.getDefault().post(new MainRefresh());
        awaitRows(rv, "新建的群 -");
        // A group owned by another user, which the signed-in user joins as a plain member. GoMain
        // must reload the list just as MainRefresh did.
        Groups.create(Users.getOrCreate("13900010006").id, "加入的群").addMember(me.id, Groups.ROLE_MEMBER);
        EventBus.getDefault().post(new GoMain());
        // Both groups show a hidden count because no messages were sent to either.
        awaitRows(rv, "新建的群 -", "加入的群 -");

        assertEquals(SearchGroupActivity.class.getName(), clickTarget(home.findViewById(R.id.btn_search)));
        assertEquals(CreateGroupActivity.class.getName(), clickTarget(home.findViewById(R.id.btn_create)));
        assertEquals(UpDateUserDetailActivity.class.getName(), clickTarget(home.findViewById(R.id.btn_profile)));
    }

    /**
     * Taps the view and returns the class name of the activity the tap started. If the tap started
     * nothing, getNextStartedActivity returns null and the chained call throws.
     */
    private static String clickTarget(View button) {
        button.performClick();
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Sends a text group message as the peer, with command (6,11) and request ID 1, stamped with
     * the current wall-clock time.
     */
    private static void say(ImPeer peer, Groups.Group group, String text) throws Exception {
        peer.send(6, 11, 1L, IMMsg.MBIMPduGroupMessageSendReq.newBuilder().setGroupId(group.id)
                .setContentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT).setContent(text)
                .setSendTime(System.currentTimeMillis()).build());
    }

    /** Each row shown: "title count", "-" where the count is hidden. */
    private static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Walks only the laid-out children, so the result reflects what is on screen rather than
        // the adapter's full data.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView count = row.findViewById(R.id.tv_count);
            out.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " "
                    + (count.getVisibility() == View.VISIBLE ? count.getText() : "-"));
        }
        return out;
    }

    /**
     * Polls until the rows equal expected. On timeout, the AssertionError from waitFor is replaced
     * by an assertEquals that prints both the expected and the actual rows, with the wait's
     * message.
     */
    private static void awaitRows(RecyclerView rv, String... expected) throws InterruptedException {
        try {
            Screens.waitFor("the rows", 10000, 20, () -> rows(rv).equals(Arrays.asList(expected)));
        } catch (AssertionError e) {
            assertEquals(e.getMessage(), Arrays.asList(expected), rows(rv));
        }
    }
}
