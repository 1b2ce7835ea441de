/*
 * Drives the chat's paid features end to end: paying to like a picture, viewing who liked it, and
 * sending and opening group and private red envelopes. Each test first calls chat() to sign in a
 * user with a credit in fen and open a group chat with Bob. ImPeer connections then act for the
 * other members: they send messages, read reply frames and make server requests. Taps and dialog
 * clicks play the local user's part. Results are checked in three places: the balances on the
 * Users objects, the rows and screens the chat shows, and the frames the peers receive. Amounts
 * are kept in fen and shown in yuan, so 1000 fen shows as 10.0.
 */
package sj.im.iron;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import sj.im.iron.im.ChatActivity;
import sj.im.iron.im.ImageDetailActivity;
import sj.im.iron.im.RedPagDetailActivity;
import sj.im.iron.im.SeeRedPagReceiveActivity;
import sj.im.iron.im.VideoDetailActivity;
import sj.im.iron.im.adapter.holder.PhotoHolder;
import sj.im.iron.im.adapter.holder.RedPagHolder;
import sj.im.iron.im.adapter.holder.TextMsgHolder;
import sj.im.iron.im.adapter.holder.VideoHolder;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.Users;
import sj.im.iron.wallet.activity.RechargeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sj.im.iron.MediaTest.frame;
import static sj.im.iron.MediaTest.lastRow;
import static sj.im.iron.MediaTest.media;
import static sj.im.iron.MediaTest.rows;
import static sj.im.iron.MediaTest.send;
import static sj.im.iron.MediaTest.tap;
import static sj.im.iron.MediaTest.track;
import static sj.im.iron.MediaTest.upload;
import static sj.im.iron.MediaTest.waitFor;

/**
 * Chat money: paid likes, likers, red envelopes. Balances live in the stand-ins; a
 * test's own call (Session.signIn, ImPeer) gives a user credit.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    /**
     * Set by chat() at the start of every test and read by the tests and by sendPrivate; they are
     * not valid before chat() runs.
     */
    private Users.User me;
    private Users.User bob;
    private Groups.Group group;

    @After
    public void closeScreens() throws Exception {
        // An @After method runs even when a test fails, so this cleanup is reached however the
        // test ends.
        MediaTest.closeAll();
    }

    /** Me (with that credit, in fen) on this phone in a group with Bob, in the group's chat. */
    private ChatActivity chat(String myPhone, long credit, String bobPhone, String... others) throws Exception {
        // The name Alice matters: the receivers list and the private-envelope screen later assert
        // that exact name.
        me = Session.signIn(myPhone, "Alice", credit);
        // The group is created with me as its creator, so Bob and any extra members join an
        // existing group rather than create it.
        group = Groups.create(me.id, "红包群");
        bob = MediaTest.member(group, bobPhone);
        // Bob's name is set before the chat opens so envelope titles and the profile dialog read
        // "Bob"; sendPrivate's default name relies on this.
        bob.name = "Bob";
        // Extra phones join before openChat, so this phone already knows them; tests that add a
        // member later do so to check the opposite case.
        for (String phone : others) {
            MediaTest.member(group, phone);
        }
        return MediaTest.openChat(me, group);
    }

    private static long balance(Users.User user) {
        // Taking the user object's monitor orders this read after any update made while holding
        // the same lock, so a value written on another thread is seen.
        synchronized (user) {
            return user.balance;
        }
    }

    private static Dialog dialog() {
        // Robolectric's latest dialog may be one shown earlier and since closed, so asserting that
        // it is showing catches a tap that opened nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void assertRecharge() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen and a repeat call cannot match the same one.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String envelope(long fen, int type, int size, long to) {
        JsonObject o = new JsonObject();
        // The amount goes as a float of fen, e.g. envelope(900, 1, 3, 0) gives "amount":900.0 with
        // three shares and no recipient.
        o.addProperty("amount", (float) fen);
        o.addProperty("type", type);
        o.addProperty("size", size);
        o.addProperty("to", to);
        // Type 1 is used for group envelopes and type 2 for private ones in these tests; only the
        // text differs here, while "to" carries the recipient id.
        o.addProperty("text", type == 1 ? "群发红包" : "@Alice");
        return o.toString();
    }

    /** Waits until the latest dialog is closed. */
    private static void closed(final Dialog dialog) throws Exception {
        // Polls through waitFor instead of asserting at once, because the dialog closes only after
        // its send or payment completes.
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    // ---- like a picture --------------------------------------------------------------------------

    private static int likes(ImPeer peer, long msgId) throws Exception {
        // Any connected member can ask for the like count of a message; the reply is read from the
        // frame the peer waits for after its request.
        peer.send(6, 51, null, IMMsg.MBIMPduGroupMessageLikeDetailsReq.newBuilder().setMsgId(msgId).build());
        return IMMsg.MBIMPduGroupMessageLikeDetailsResp.parseFrom(frame(peer, 6, 52).body).getLikeNum();
    }

    /** The first like asks first (closing the notice sends nothing); the fee goes from me to the sender. */
    @Test
    public void doubleTapLikesPictureForAFee() throws Exception {
        // 1000 fen of credit covers one like at 10 fen with room for a second, which the end of
        // the test relies on.
        final ChatActivity chat = chat("13900042001", 1000, "13900042002");
        ImPeer peer = MediaTest.connect(bob, 0);
        long first = send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-42001a.png", MediaTest.PNG)));
        long second = send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-42001b.png", MediaTest.PNG)));
        waitFor("two pictures", () -> rows(chat, PhotoHolder.class).size() == 2);
        List<PhotoHolder> pictures = rows(chat, PhotoHolder.class);

        // Tapping with true is the double tap that likes; the first tap on any picture raises the
        // fee notice instead of paying.
        tap(pictures.get(0).itemView.findViewById(R.id.iv_left), true);
        Dialog hint = dialog();
        // Closing the notice must neither pay nor hide it for good: the next double tap shows the
        // same dialog object again.
        hint.findViewById(R.id.iv_close).performClick();
        assertFalse(hint.isShowing());
        tap(pictures.get(1).itemView.findViewById(R.id.iv_left), true);
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.tv_sure).performClick();
        closed(hint);
        // One fee of 10 fen moved: 1000 - 10 = 990 for me and 0 + 10 = 10 for Bob, the picture's
        // sender.
        assertEquals(990, balance(me));
        assertEquals(10, balance(bob));
        // Only the confirmed picture gained a like; the one whose notice was closed stays at zero.
        assertEquals(1, likes(peer, second));
        assertEquals(0, likes(peer, first));

        tap(pictures.get(1).itemView.findViewById(R.id.iv_left), true);
        assertFalse("the fee notice shows only until a like went through", hint.isShowing());
        // With no notice the like pays straight away, so a second 10 fen goes: 990 - 10 = 980.
        waitFor("the second like", () -> balance(me) == 980);
    }

    @Test
    public void likeWithoutCreditLeadsToRecharge() throws Exception {
        // Zero credit makes the confirm button turn into the recharge offer instead of paying.
        ChatActivity chat = chat("13900042011", 0, "13900042012");
        ImPeer peer = MediaTest.connect(bob, 0);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-42011.png", MediaTest.PNG)));
        tap(lastRow(chat, PhotoHolder.class).itemView.findViewById(R.id.iv_left), true);
        final Dialog hint = dialog();
        hint.findViewById(R.id.tv_sure).performClick();
        // The label change comes back from a payment attempt, so it is polled rather than read at
        // once.
        waitFor("the recharge offer", () -> text(hint, R.id.tv_sure).equals("余额不足,去充值"));
        hint.findViewById(R.id.tv_sure).performClick();
        assertRecharge();
        // After the recharge screen starts, the button goes back to its confirm label, so a later
        // tap tries to pay again.
        assertEquals("确认并点赞", text(hint, R.id.tv_sure));
        assertEquals(0, balance(bob));
    }

    // ---- who liked (and a like from the detail screen) ------------------------------------------

    /** Carol joins once the chat is open: this phone has not stored her, yet her likes show. */
    @Test
    public void pictureScreenShowsLikersAndLikes() throws Exception {
        ChatActivity chat = chat("13900042021", 1000, "13900042022");
        // Carol joins only after openChat has loaded the group, which is the case the test's own
        // comment describes.
        Users.User carol = MediaTest.member(group, "13900042023");
        ImPeer peer = MediaTest.connect(bob, 0);
        ImPeer carolsPhone = MediaTest.connect(carol, 100);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-42021.png", MediaTest.PNG)));
        PhotoHolder row = lastRow(chat, PhotoHolder.class);
        // Carol's connection reads the message id from her own notify frame, because the id of
        // Bob's send belongs to Bob's side.
        long msgId = IMMsg.MBIMPduGroupMessageNotify.parseFrom(frame(carolsPhone, 6, 13).body).getMessageId();
        for (int i = 0; i < 2; i++) {
            carolsPhone.send(6, 37, null, IMMsg.MBIMGroupMessageLikeReq.newBuilder().setGroupId(group.id).setMsgId(msgId).build());
            // Result code 0 on both requests shows a member may like the same picture more than
            // once; the grid then shows her once with x2.
            assertEquals(0, IMMsg.MBIMGroupMessageLikeResp.parseFrom(frame(carolsPhone, 6, 38).body).getResultCode());
        }

        // Tapping with false is a single tap, which opens the picture screen instead of liking it.
        tap(row.itemView.findViewById(R.id.iv_left), false);
        final ImageDetailActivity detail = (ImageDetailActivity) track(Screens.next());
        final TextView count = detail.findViewById(R.id.tv_num);
        final RecyclerView likers = detail.findViewById(R.id.recyclerView);
        waitFor("the likes", () -> count.getText().toString().equals("2"));
        // The likers grid lays out 8 cells per row.
        assertEquals(8, ((GridLayoutManager) likers.getLayoutManager()).getSpanCount());
        waitFor("Carol in the grid", () -> likers.getChildCount() == 1);
        assertEquals("x2", ((TextView) likers.getChildAt(0).findViewById(R.id.tv_num)).getText().toString());

        detail.findViewById(R.id.ll_dianzan).performClick();
        dialog().findViewById(R.id.tv_sure).performClick();
        // My like adds a second cell and raises the count from 2 to 3, and it costs the same 10
        // fen as a like from the chat.
        waitFor("my like in the grid", () -> likers.getChildCount() == 2 && count.getText().toString().equals("3"));
        assertEquals(990, balance(me));
    }

    // ---- group red envelope ----------------------------------------------------------------------

    @Test
    public void groupEnvelopeRefusesBadAmountsThenSends() throws Exception {
        ChatActivity chat = chat("13900042031", 5000, "13900042032");
        ImPeer peer = MediaTest.connect(bob, 0);
        chat.findViewById(R.id.iv_hongbao).performClick();
        final Dialog red = dialog();
        // 5000 fen is shown as 50.0 yuan; the balance arrives after the dialog opens, hence the
        // wait.
        waitFor("the balance", () -> text(red, R.id.tv_yue).equals("可用余额 50.0元"));

        // Each typed value is checked as it changes, so every hint is asserted right after its own
        // input.
        type(red, R.id.et_moeny, "0");
        assertEquals("输入金额错误!", text(red, R.id.tv_hint_money));
        type(red, R.id.et_moeny, "200.5");
        assertEquals("输入金额过大!", text(red, R.id.tv_hint_money));
        type(red, R.id.et_num, "0");
        assertEquals("请输入正确数字", text(red, R.id.tv_hint_num));
        red.findViewById(R.id.tv_sure).performClick();
        // With invalid fields the confirm click sends nothing, so the button keeps its send label.
        assertEquals("nothing sent", "发红包", text(red, R.id.tv_sure));

        // 10 yuan across 3 envelopes is accepted; the amount is the total, not a per-envelope
        // value.
        type(red, R.id.et_moeny, "10");
        type(red, R.id.et_num, "3");
        assertEquals(View.INVISIBLE, red.findViewById(R.id.tv_hint_money).getVisibility());
        red.findViewById(R.id.tv_sure).performClick();
        closed(red);
        RedPagHolder row = lastRow(chat, RedPagHolder.class);
        assertEquals("群红包", ((TextView) row.itemView.findViewById(R.id.tv_msg_right)).getText().toString());
        // 10 yuan = 1000 fen leaves the balance when sent: 5000 - 1000 = 4000, however the three
        // shares split later.
        assertEquals(4000, balance(me));
        assertEquals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, MediaTest.received(peer, group.id).getContentType());
    }

    @Test
    public void envelopeBeyondBalanceLeadsToRecharge() throws Exception {
        // 500 fen cannot cover 10 yuan = 1000 fen, so the send is refused and nothing is deducted.
        ChatActivity chat = chat("13900042041", 500, "13900042042");
        chat.findViewById(R.id.iv_hongbao).performClick();
        final Dialog red = dialog();
        type(red, R.id.et_moeny, "10");
        type(red, R.id.et_num, "2");
        red.findViewById(R.id.tv_sure).performClick();
        waitFor("the recharge offer", () -> text(red, R.id.tv_sure).equals("余额不足,去充值"));
        assertTrue(red.isShowing());
        assertEquals(500, balance(me));
        red.findViewById(R.id.tv_sure).performClick();
        assertRecharge();
        // No envelope row appears in the chat when payment fails.
        assertTrue(rows(chat, RedPagHolder.class).isEmpty());
    }

    // ---- private red envelope --------------------------------------------------------------------

    private void sendPrivate(View avatar, String yuan) throws Exception {
        sendPrivate(avatar, "Bob", yuan);
    }

    private void sendPrivate(View avatar, String name, String yuan) throws Exception {
        // Tapping an avatar opens the member's profile dialog; the envelope dialog opens from its
        // envelope button.
        avatar.performClick();
        // The profile dialog may fill in after the click, so queued work gets its chance before
        // the name is read.
        Screens.idle(20);
        Dialog who = dialog();
        assertEquals(name, text(who, R.id.tv_name));
        who.findViewById(R.id.tv_hongbao).performClick();
        Dialog red = dialog();
        // Only the amount is typed; a private envelope has no share count, unlike the group
        // dialog.
        type(red, R.id.et_moeny, yuan);
        red.findViewById(R.id.tv_sure).performClick();
        closed(red);
    }

    /** The second envelope, from the dialog built for Bob, goes to Carol, whose avatar was tapped. */
    @Test
    public void privateEnvelopeFromTheChat() throws Exception {
        // Carol is named before chat() so her profile dialog and envelope title read "Carol".
        Users.User carol = Users.getOrCreate("13900042053");
        carol.name = "Carol";
        final ChatActivity chat = chat("13900042051", 1000, "13900042052", carol.phone);
        ImPeer peer = MediaTest.connect(bob, 0);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT, "你好");
        sendPrivate(lastRow(chat, TextMsgHolder.class).itemView.findViewById(R.id.iv_avatar_left), "5");
        RedPagHolder row = lastRow(chat, RedPagHolder.class);
        assertEquals("给Bob的私包", ((TextView) row.itemView.findViewById(R.id.tv_msg_right)).getText().toString());
        // A 5 yuan private envelope moves 500 fen: 1000 - 500 = 500 for me, and Bob is credited
        // when it is sent, not when it is opened.
        assertEquals(500, balance(me));
        assertEquals("handed to Bob at once", 500, balance(bob));

        send(MediaTest.connect(carol, 0), group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT, "我呢");
        waitFor("Carol's text", () -> rows(chat, TextMsgHolder.class).size() == 2);
        sendPrivate(lastRow(chat, TextMsgHolder.class).itemView.findViewById(R.id.iv_avatar_left), "Carol", "2");
        waitFor("the second envelope", () -> rows(chat, RedPagHolder.class).size() == 2);
        assertEquals("给Carol的私包", ((TextView) lastRow(chat, RedPagHolder.class).itemView.findViewById(R.id.tv_msg_right)).getText().toString());
        // Carol gets 2 yuan = 200 fen and Bob keeps his 500, so the second envelope follows the
        // tapped avatar rather than the earlier recipient.
        assertEquals(200, balance(carol));
        assertEquals(500, balance(bob));
    }

    @Test
    public void privateEnvelopeFromThePictureAndVideoScreens() throws Exception {
        ChatActivity chat = chat("13900042061", 1000, "13900042062");
        ImPeer peer = MediaTest.connect(bob, 0);
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE, media(upload("img/bob-42061.png", MediaTest.PNG)));
        // A single tap opens the picture screen, whose sender avatar starts the same profile and
        // envelope flow as the chat.
        tap(lastRow(chat, PhotoHolder.class).itemView.findViewById(R.id.iv_left), false);
        Activity picture = track(Screens.next());
        assertTrue(picture instanceof ImageDetailActivity);
        sendPrivate(picture.findViewById(R.id.iv_avatar), "2");
        assertEquals(200, balance(bob));

        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO, media(upload("video/bob-42061.mp4", MediaTest.CLIP)));
        // Videos open from a different view on the row than pictures do.
        tap(lastRow(chat, VideoHolder.class).itemView.findViewById(R.id.rl_click_left), false);
        Activity video = track(Screens.next());
        assertTrue(video instanceof VideoDetailActivity);
        sendPrivate(video.findViewById(R.id.iv_avatar), "3");
        // 2 + 3 yuan gives Bob 500 fen, and my 1000 fen drops to 500.
        assertEquals(500, balance(bob));
        assertEquals(500, balance(me));
    }

    // ---- open a red envelope, who received it ----------------------------------------------------

    private RedPagDetailActivity openRow(ChatActivity chat) throws Exception {
        // The left-side row is an envelope someone else sent; it opens a detail screen whose later
        // behaviour depends on whether it was opened before.
        lastRow(chat, RedPagHolder.class).itemView.findViewById(R.id.rl_red_pag_left).performClick();
        return (RedPagDetailActivity) track(Screens.next());
    }

    /** Carol joins once the chat is open: this phone has not stored her, yet her share shows. */
    @Test
    public void groupEnvelopeOpensOnceIntoMyBalance() throws Exception {
        ChatActivity chat = chat("13900042071", 0, "13900042072");
        // Bob connects with 5000 fen so his envelope of 900 fen can be paid for.
        ImPeer peer = MediaTest.connect(bob, 5000);
        ImPeer carolsPhone = MediaTest.connect(MediaTest.member(group, "13900042073"), 0);
        // 900 fen in 3 shares: each open in this test yields 300 fen.
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, envelope(900, 1, 3, 0));
        assertEquals("群红包", ((TextView) lastRow(chat, RedPagHolder.class).itemView.findViewById(R.id.tv_msg_left)).getText().toString());

        final RedPagDetailActivity detail = openRow(chat);
        waitFor("the open button", () -> detail.findViewById(R.id.tv_open).isShown());
        assertEquals("Bob的红包", ((TextView) detail.findViewById(R.id.tv_red_title)).getText().toString());
        // Opening finishes the detail screen and starts the screen with my share.
        detail.findViewById(R.id.tv_open).performClick();
        waitFor("my share", () -> detail.isFinishing());
        // My balance goes from 0 to the full 300 fen share.
        assertEquals(300, balance(me));
        final SeeRedPagReceiveActivity mine = (SeeRedPagReceiveActivity) track(Screens.next());
        assertEquals("3.0元", ((TextView) mine.findViewById(R.id.tv_money_my)).getText().toString());
        assertTrue(mine.findViewById(R.id.ll_first_hint).isShown());
        // Only the start of the hint is checked; it names 2.97 yuan, which is 300 fen less 0.9%.
        assertTrue(((TextView) mine.findViewById(R.id.tv_hint_my)).getText().toString().startsWith("平台每次收取0.9%的服务费，你本次到账2.97元"));
        assertEquals("Bob的红包", ((TextView) mine.findViewById(R.id.tv_title_redpag)).getText().toString());
        // 3 envelopes with 1 taken leaves 2; the header arrives after the screen starts, hence the
        // wait.
        waitFor("the header", () -> ((TextView) mine.findViewById(R.id.tv_detail)).getText().toString().equals("共3个红包,剩余2个未领取"));
        // Carol takes the second share by the envelope's sn, read from the JSON content of the
        // message she received.
        String sn = JsonParser.parseString(MediaTest.received(carolsPhone, group.id).getContent()).getAsJsonObject().get("sn").getAsString();
        carolsPhone.send(6, 35, null, IMMsg.MBIMPduGroupMessageEnvelopeGetReq.newBuilder().setSn(sn).build());
        // Her share is also 300 fen, so the receivers list later has two rows of 3.0 yuan.
        assertEquals(300, IMMsg.MBIMPduGroupMessageEnvelopeGetResp.parseFrom(frame(carolsPhone, 6, 36).body).getAmount());

        // Opened already: the row now leads straight to who received it.
        RedPagDetailActivity again = openRow(chat);
        // An envelope already opened skips the open button: the detail screen finishes by itself
        // and leads to the receivers screen.
        waitFor("the receivers screen", () -> again.isFinishing());
        SeeRedPagReceiveActivity receivers = (SeeRedPagReceiveActivity) track(Screens.next());
        // My own share's area stays hidden on this second visit.
        assertFalse(receivers.findViewById(R.id.ll_myself).isShown());
        final RecyclerView list = receivers.findViewById(R.id.recyclerView);
        waitFor("the receivers", () -> list.getChildCount() == 2);
        assertEquals("Alice", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("3.0元", ((TextView) list.getChildAt(0).findViewById(R.id.tv_money)).getText().toString());
        assertEquals("3.0元", ((TextView) list.getChildAt(1).findViewById(R.id.tv_money)).getText().toString());
        // The second visit credits nothing; the balance is still 300.
        assertEquals(300, balance(me));
    }

    @Test
    public void feeHintShowsOnlyOnTheFirstOpen() throws Exception {
        ChatActivity chat = chat("13900042081", 0, "13900042082");
        ImPeer peer = MediaTest.connect(bob, 5000);
        // Each pass sends a 100 fen envelope with one share and opens it; the count check keeps
        // pass two from opening the first row.
        for (int i = 0; i < 2; i++) {
            send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, envelope(100, 1, 1, 0));
            final int n = i + 1;
            waitFor("envelope " + n, () -> rows(chat, RedPagHolder.class).size() == n);
            final RedPagDetailActivity detail = openRow(chat);
            waitFor("the open button", () -> detail.findViewById(R.id.tv_open).isShown());
            detail.findViewById(R.id.tv_open).performClick();
            waitFor("the share", () -> detail.isFinishing());
            SeeRedPagReceiveActivity mine = (SeeRedPagReceiveActivity) track(Screens.next());
            // The fee hint shows on the first open only (i == 0), and is hidden on the second.
            assertEquals(i == 0, mine.findViewById(R.id.ll_first_hint).isShown());
        }
        // Both shares landed: 2 × 100 = 200 fen.
        assertEquals(200, balance(me));
    }

    @Test
    public void privateEnvelopeToMeShowsWhoGotIt() throws Exception {
        ChatActivity chat = chat("13900042091", 0, "13900042092");
        ImPeer peer = MediaTest.connect(bob, 5000);
        // Type 2 with to = my id makes a 500 fen private envelope for me.
        send(peer, group.id, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, envelope(500, 2, 1, me.id));
        assertEquals("给Alice的私包", ((TextView) lastRow(chat, RedPagHolder.class).itemView.findViewById(R.id.tv_msg_left)).getText().toString());
        // The 500 fen reaches me when the envelope is sent, before any tap.
        assertEquals("handed out on sending", 500, balance(me));

        final RedPagDetailActivity detail = openRow(chat);
        waitFor("the private envelope", () -> detail.findViewById(R.id.rl_sirenhongbao).isShown());
        assertEquals("5.0元", ((TextView) detail.findViewById(R.id.tv_money)).getText().toString());
        assertEquals("Bob", ((TextView) detail.findViewById(R.id.tv_name_left)).getText().toString());
        assertEquals("Alice", ((TextView) detail.findViewById(R.id.tv_name_right)).getText().toString());
        assertEquals("Alice已自动获得红包", ((TextView) detail.findViewById(R.id.tv_hint)).getText().toString());
        // Unlike a group envelope, the private one's detail stays open and shows sender and
        // receiver side by side.
        assertFalse(detail.isFinishing());
        // openRow already took the detail screen's intent, so null here proves no further screen
        // was started.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
