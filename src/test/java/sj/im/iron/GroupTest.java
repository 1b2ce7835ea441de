/*
 * Drives the group screens of the app end to end under Robolectric, with in-process Users, Groups,
 * QiniuStore and RestServer objects standing behind them. Each test signs a user in, opens
 * MainActivity or a group screen through open(), follows every screen it starts with next(), and
 * hands activity results back by hand with deliver(). Asynchronous replies are awaited with
 * Screens.waitFor on visible state. After every step the tests check both what the screen shows
 * and what the Groups and Users records hold. Every activity a test touches is collected in
 * opened, so @After can take it off the EventBus.
 */
package sj.im.iron;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kyleduo.switchbutton.SwitchButton;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import sj.im.iron.config.SPManager;
import sj.im.iron.im.CreateGroupActivity;
import sj.im.iron.im.EditInfoActivity;
import sj.im.iron.im.GroupDetailActivity;
import sj.im.iron.im.GroupInfoActivity;
import sj.im.iron.im.GroupInfoUpdateActivity;
import sj.im.iron.im.GroupMemberActivity;
import sj.im.iron.im.IntroduceCardActivity;
import sj.im.iron.im.MainActivity;
import sj.im.iron.im.SearchGroupActivity;
import sj.im.iron.im.ShareCardActivity;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.stub.Groups;
import sj.im.iron.stub.QiniuStore;
import sj.im.iron.stub.RestServer;
import sj.im.iron.stub.Users;
import sj.im.iron.wallet.activity.RechargeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Working with groups through the real screens, the IM stand-in (module 5) and the REST stand-in
 * (balance, upload token, invitation), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    /**
     * Phone prefix shared by all users here. Each test appends a four-digit suffix whose first two
     * digits are its own, for example "0101" gives 13900020101. Users created by different tests
     * therefore never share a phone number.
     */
    private static final String PHONE = "1390002";

    /**
     * Filled only by open() and next(), so it lists every screen a test built. unregister() walks
     * it after the test.
     */
    private final List<Activity> opened = new ArrayList<>();
    /** the home screen the last home() opened */
    private MainActivity main;

    /**
     * A fresh default EventBus, as a new process has: one whose main-thread poster had a message
     * dropped when an earlier test's looper was reset would never deliver to the main thread again.
     * The same for ButterKnife's click debounce.
     */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // Runs before every test, so no test inherits bus or debounce state left by the one
        // before.
        Screens.freshProcess();
    }

    /**
     * Only screens recorded in opened are visited. An activity created in some other way would
     * stay subscribed to the default bus.
     */
    @After
    public void unregister() {
        // Activities built here are never destroyed: take them off the process-wide EventBus.
        for (Activity a : opened) {
            // The isRegistered guard skips screens that never subscribed, or that have already
            // left the bus, before unregister is called.
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
    }

    // ---- create, find, join -----------------------------------------------------------------------

    /**
     * Name, intro and a preset fee through EditInfoActivity, an avatar through Qiniu, commit →
     * the code dialog → home lists the group.
     */
    @Test
    public void createGroup() throws Exception {
        // Signs in with a zero balance and opens home. The create screen then derives its default
        // group name from the user's name, as the next assertion shows.
        home("0101", "老王", 0);
        // btn_create starts CreateGroupActivity. next() picks that screen up and records it in
        // opened.
        main.findViewById(R.id.btn_create).performClick();
        CreateGroupActivity create = (CreateGroupActivity) next();
        assertEquals("老王和他的老铁们", text(create, R.id.et_groupName));
        // Each field is edited in EditInfoActivity and comes back through deliver(). The value
        // typed into et_group_info must show up in et_groupInfo on the create screen.
        editInfo(create, R.id.ll_groupName, R.id.et_groupName, "K歌之王");
        editInfo(create, R.id.ll_groupInfo, R.id.et_group_info, "每晚一起唱");
        assertEquals("每晚一起唱", text(create, R.id.et_groupInfo));

        // The fee row opens EditInfoActivity with its preset check boxes.
        create.findViewById(R.id.ll_groupCost).performClick();
        EditInfoActivity edit = (EditInfoActivity) next();
        ((ViewGroup) edit.findViewById(R.id.ll_cb1)).getChildAt(1).performClick();
        edit.findViewById(R.id.tv_save).performClick();
        // The result is handed back by hand because the create screen started the edit screen for
        // a result.
        deliver(create, edit);
        assertEquals("￥19元", text(create, R.id.et_groupCost));
        assertTrue(create.findViewById(R.id.tv_commit).isEnabled());

        // Starts a real pick: the camera intent, a JPEG written to disk, then the crop. The upload
        // runs afterwards, so the icon path is polled below.
        pickAvatar(create);
        Screens.waitFor("the upload", () -> !iconPath(create).isEmpty());
        String icon = iconPath(create);
        // The icon URL is the download host followed by a key. Stripping the host must give a key
        // that QiniuStore holds a file for.
        assertTrue(icon.startsWith(QiniuStore.downloadHost()));
        assertNotNull(QiniuStore.file(icon.substring(QiniuStore.downloadHost().length())));

        // Commit sends the create request. The reply is shown in a dialog whose tv_id holds the
        // new group's code.
        create.findViewById(R.id.tv_commit).performClick();
        Screens.waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_id) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = ((TextView) dialog.findViewById(R.id.tv_id)).getText().toString();
        // The code is looked up in Groups to check every field the commit sent: name, intro, fee
        // in fen, and the uploaded icon URL.
        Groups.Group g = Groups.byCode(code);
        assertEquals("K歌之王", g.name);
        assertEquals("每晚一起唱", g.intro);
        assertEquals(1900, g.fee);
        assertEquals(icon, g.icon);
        assertEquals("你的朋友在铁群中搜索" + code + "就可以找到你", ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());

        // btn_sure must finish the create screen. Home then lists the group once its list is
        // refreshed.
        dialog.findViewById(R.id.btn_sure).performClick();
        assertTrue(create.isFinishing());
        Screens.waitFor("home lists the group", () -> Screens.texts(main).contains("K歌之王"));
    }

    /** A code finds the group; an unknown code shows the "not found" panel. */
    @Test
    public void searchGroupByCode() throws Exception {
        // The owner only needs to exist in Users; they never sign in. The group is created
        // directly in Groups, not through the IM connection.
        Users.User owner = Users.getOrCreate(PHONE + "0201");
        Groups.Group g = Groups.create(owner.id, "唱K群");
        home("0202", "小李", 0);
        main.findViewById(R.id.btn_search).performClick();
        SearchGroupActivity search = (SearchGroupActivity) next();

        ((EditText) search.findViewById(R.id.et_search)).setText("000000");
        search.findViewById(R.id.tv_search).performClick();
        Screens.waitFor("not found", () -> search.findViewById(R.id.rl_not_exist).getVisibility() == View.VISIBLE);

        ((EditText) search.findViewById(R.id.et_search)).setText(g.code);
        search.findViewById(R.id.tv_search).performClick();
        Screens.waitFor("found", () -> search.findViewById(R.id.rl_group).getVisibility() == View.VISIBLE);
        assertEquals("唱K群", text(search, R.id.tv_group_name));
        assertEquals("铁群号: " + g.code, text(search, R.id.tv_id));
        assertEquals(View.GONE, search.findViewById(R.id.rl_not_exist).getVisibility());

        // btn_look opens GroupInfoActivity for the group that was found.
        search.findViewById(R.id.btn_look).performClick();
        assertTrue(next() instanceof GroupInfoActivity);
    }

    /**
     * A paid group another user created on their phone, found by its code: detail, balance, the
     * pay dialog; paying joins, charges the fee and credits the owner.
     */
    @Test
    public void joinPaidGroup() throws Exception {
        Groups.Group g;
        Users.User owner;
        // The owner creates the group over their own IM connection. Module 5, command 1 carries a
        // price of 990 fen, and command 2 returns the code. try-with-resources closes that peer
        // before the joiner signs in.
        try (ImPeer peer = new ImPeer(PHONE + "0301", "群主", 0)) {
            peer.send(5, 1, null, IMGroup.MBIMPduGroupCreateReq.newBuilder().setName("付费群").setPrice(990).build());
            String code = IMGroup.MBIMPduGroupCreateResp.parseFrom(peer.next(5, 2).body).getGroupInfo().getCode();
            g = Groups.byCode(code);
            owner = peer.user;
        }
        // The joiner starts with 2000 fen, which the pay dialog shows as 20.0 yuan.
        Users.User me = home("0302", "小张", 2000);
        GroupInfoActivity info = groupInfo(g);
        // The member count arrives asynchronously. Only after it shows has the info screen
        // finished loading.
        Screens.waitFor("members", () -> text(info, R.id.tv_group_count).equals("其他1人"));
        // A fee of 990 fen reads 9.9 yuan on the join button.
        assertEquals("¥9.9元，加入铁群", text(info, R.id.btn_join));

        // With the balance above the fee, the pay dialog offers to pay straight away rather than
        // to top up.
        info.findViewById(R.id.btn_join).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        Screens.waitFor("balance", () -> text(pay, R.id.tv_balance).equals("可用余额:20.0元"));
        assertEquals("¥9.9元", text(pay, R.id.tv_money));
        assertEquals("立即支付", text(pay, R.id.btn_commit));
        pay.findViewById(R.id.btn_commit).performClick();
        // A successful join hides the pay panel and shows rl_hide, which holds btn_chat.
        Screens.waitFor("joined", () -> pay.findViewById(R.id.rl_hide).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pay.findViewById(R.id.rl_pay).getVisibility());
        assertTrue(g.isMember(me.id));
        // The fee moves between the two accounts: 2000 - 990 = 1010 for the joiner, and 0 + 990 =
        // 990 for the owner.
        assertEquals(1010, me.balance);
        assertEquals(990, owner.balance);

        // Going to the chat from the dialog closes the info screen.
        pay.findViewById(R.id.btn_chat).performClick();
        assertTrue(info.isFinishing());
    }

    // ---- detail, members, cards -------------------------------------------------------------------

    /** The detail from the chat's toolbar: code, notice, intro, fee, my nickname, the first five members. */
    @Test
    public void groupDetailFromChat() throws Exception {
        // Signs in without opening home, so the group and its fields can be set in Groups first.
        // home(me) is only called once that is done.
        Users.User me = Session.signIn(PHONE + "0401", "老王", 0);
        // group() adds five members named 成员1 to 成员5 besides the owner.
        Groups.Group g = group(me, "详情群", 5);
        g.notice = "周五唱K";
        g.intro = "一群老铁";
        // 1200 fen appears on the detail screen as "￥12".
        g.fee = 1200;
        // A nickname set on the member record must win over the user's own name in tv_MyName.
        g.member(me.id).nickname = "群主老王";
        home(me);
        RecyclerView rv = main.findViewById(R.id.rv_group);
        // Waits until the home list holds exactly one row, the only group of this user, then taps
        // it to open the chat.
        Screens.waitFor("home lists the group", () -> rv.getChildCount() == 1);
        rv.getChildAt(0).performClick();
        Activity chat = next();
        // The chat toolbar's last right-hand item opens GroupDetailActivity.
        chat.findViewById(R.id.toolbar).findViewById(R.id.tv_right_last).performClick();
        GroupDetailActivity detail = (GroupDetailActivity) next();
        Screens.waitFor("the detail", () -> text(detail, R.id.tv_group_id).length() > 0);

        assertEquals("铁群号:" + g.code, text(detail, R.id.tv_group_id));
        assertEquals("详情群", text(detail, R.id.tv_group_name));
        assertEquals("周五唱K", text(detail, R.id.tv_groupGongGao));
        assertEquals("一群老铁", text(detail, R.id.tv_groupInfo));
        assertEquals("￥12", text(detail, R.id.tv_joinCost));
        assertEquals("群主老王", text(detail, R.id.tv_MyName));
        assertEquals("其他1人", text(detail, R.id.tv_group_count));
        RecyclerView members = detail.findViewById(R.id.recyclerView);
        // The overview adapter holds five items for a group of six, in line with the "first five
        // members" rule.
        assertEquals(5, members.getAdapter().getItemCount());
        // rl_yaoqingka is visible here because the signed-in user is the owner.
        // memberQuitsWhileGroupStays checks that a plain member sees it gone.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_yaoqingka).getVisibility());
    }

    /** A manager edits name, fee (preset), intro and notice; each shows on the detail screen and on the server. */
    @Test
    public void managerEditsGroupInfo() throws Exception {
        Users.User me = Session.signIn(PHONE + "0501", "老王", 0);
        Groups.Group g = group(me, "旧名字", 1);
        g.fee = 1200;
        home(me);
        // detail() opens the screen directly and waits for its loaded reply, so the chat does not
        // have to be gone through.
        GroupDetailActivity detail = detail(g);

        // Every edit goes through GroupInfoUpdateActivity. The test waits for the server reply
        // before the result is delivered, so both the screen and Groups are already updated when
        // checked.
        edit(detail, R.id.ll_name, R.id.group_update_et_groupName, "新名字");
        assertEquals("新名字", text(detail, R.id.tv_groupName));
        assertEquals("新名字", g.name);

        detail.findViewById(R.id.ll_joinCost).performClick();
        GroupInfoUpdateActivity update = (GroupInfoUpdateActivity) next();
        // The update screen shows the stored 1200 fen as whole yuan, "12".
        assertEquals("12", text(update, R.id.group_update_et_groupCost));
        // Picking rb_49 rewrites the field to "49". After saving, that becomes 4900 fen.
        update.findViewById(R.id.rb_49).performClick();
        assertEquals("49", text(update, R.id.group_update_et_groupCost));
        save(detail, update);
        assertEquals("￥49", text(detail, R.id.tv_joinCost));
        assertEquals(4900, g.fee);

        edit(detail, R.id.ll_groupInfo, R.id.group_update_et_group_info, "周末一起唱K");
        assertEquals("周末一起唱K", text(detail, R.id.tv_groupInfo));
        assertEquals("周末一起唱K", g.intro);

        edit(detail, R.id.ll_groupGongGao, R.id.group_update_et_groupNotice, "今晚八点开播");
        assertEquals("今晚八点开播", text(detail, R.id.tv_groupGongGao));
        assertEquals("今晚八点开播", g.notice);
        // Only the last toast is read, so this checks that the final edit reported success.
        assertEquals("群资料更新成功", toast());

        // A fresh detail screen loads from the server, which proves the fee and the notice were
        // stored there and not only shown.
        GroupDetailActivity again = detail(g);
        assertEquals("￥49", text(again, R.id.tv_joinCost));
        assertEquals("今晚八点开播", text(again, R.id.tv_groupGongGao));
    }

    /** Any member sets their own nickname in the group (5,43); the group's fields stay read-only to them. */
    @Test
    public void myNicknameInGroup() throws Exception {
        Users.User owner = Users.getOrCreate(PHONE + "0601");
        Users.User me = Session.signIn(PHONE + "0602", "小李", 0);
        Groups.Group g = group(owner, "昵称群", 1);
        // Adds the signed-in user as a plain member. The group's own fields should then be closed
        // to them.
        g.addMember(me.id, Groups.ROLE_MEMBER);
        home(me);
        GroupDetailActivity detail = detail(g);
        // With no nickname set, tv_MyName falls back to the user's name.
        assertEquals("小李", text(detail, R.id.tv_MyName));
        detail.findViewById(R.id.ll_name).performClick();
        // The name row still opens the update screen, but read-only: save is invisible and the
        // name field is disabled. This screen is left open and never delivered.
        GroupInfoUpdateActivity readOnly = (GroupInfoUpdateActivity) next();
        assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.group_update_tv_save).getVisibility());
        assertFalse(readOnly.findViewById(R.id.group_update_et_groupName).isEnabled());

        // The nickname row is editable by any member. The new value must reach both the screen and
        // the member record.
        edit(detail, R.id.ll_MyName, R.id.group_update_et_groupMarkName, "麦霸小李");
        assertEquals("麦霸小李", text(detail, R.id.tv_MyName));
        assertEquals("麦霸小李", g.member(me.id).nickname);
    }

    /** A manager changes the group avatar: upload token, Qiniu, then (5,19) with the key. */
    @Test
    public void managerChangesGroupAvatar() throws Exception {
        Users.User me = Session.signIn(PHONE + "0701", "老王", 0);
        Groups.Group g = group(me, "头像群", 1);
        home(me);
        GroupDetailActivity detail = detail(g);
        // Whether the upload token is fetched and the file uploaded shows only through the success
        // toast. The stored icon is checked the same way as in createGroup.
        pickAvatar(detail);
        Screens.waitFor("the update", () -> "群资料更新成功".equals(toast()));
        assertTrue(g.icon.startsWith(QiniuStore.downloadHost()));
        assertNotNull(QiniuStore.file(g.icon.substring(QiniuStore.downloadHost().length())));
    }

    /** The manager's invitation-card switch (5,19); members see it disabled and no entry card when off. */
    @Test
    public void invitationCardSwitch() throws Exception {
        Users.User me = Session.signIn(PHONE + "0801", "老王", 0);
        Groups.Group g = group(me, "邀请卡群", 2);
        home(me);
        GroupDetailActivity detail = detail(g);
        // A new group starts with the invitation card switched off.
        SwitchButton sb = detail.findViewById(R.id.sb_yaoqingka);
        assertFalse(sb.isChecked());
        sb.performClick();
        Screens.waitFor("the update", () -> "群资料更新成功".equals(toast()));
        assertTrue(g.invitationCard);
        // The toast is reset between the two toggles. Otherwise the first success toast would
        // satisfy the second wait at once.
        ShadowToast.reset();
        sb.performClick();
        Screens.waitFor("the update", () -> "群资料更新成功".equals(toast()));
        assertFalse(g.invitationCard);

        // Takes the member at index 1 of memberIds and signs them in, which switches the session
        // before their home and detail screens open.
        Users.User member = Users.byId(g.memberIds().get(1));
        Session.signIn(member.phone, member.name, 0);
        home(member);
        GroupDetailActivity theirs = detail(g);
        // With the card off, a member gets a disabled switch, and both card rows are hidden. Note
        // that rl_yaoqingka is GONE while rl_ruqunka is INVISIBLE.
        assertFalse(theirs.findViewById(R.id.sb_yaoqingka).isEnabled());
        assertEquals(View.GONE, theirs.findViewById(R.id.rl_yaoqingka).getVisibility());
        assertEquals(View.INVISIBLE, theirs.findViewById(R.id.rl_ruqunka).getVisibility());
    }

    /** The owner dissolves the group (5,15) → home, where the group is gone. */
    @Test
    public void dissolveGoesHome() throws Exception {
        Users.User me = Session.signIn(PHONE + "0901", "老王", 0);
        Groups.Group g = group(me, "要解散的群", 2);
        // A second group keeps home non-empty after the dissolve. Waiting for it to show proves
        // the new home has loaded before checking that the other group is missing.
        group(me, "留下的群", 0);
        home(me);
        Screens.waitFor("home lists the group", () -> Screens.texts(main).contains("要解散的群"));
        GroupDetailActivity detail = detail(g);
        // The owner's sheet offers dissolving, and the confirm dialog uses the same label.
        quit(detail, "解散群组", "解散群组");
        // peek leaves the intent queued. The intent is checked first, and next() then builds the
        // screen from it.
        Screens.waitFor("home again", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Home is started in a new task that clears the old one, so no group screen stays
        // underneath it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        MainActivity home = (MainActivity) next();
        Screens.waitFor("home lists the groups", () -> Screens.texts(home).contains("留下的群"));
        // Groups no longer has the id at all, not just one member fewer.
        assertNull(Groups.byId(g.id));
        assertFalse(Screens.texts(home).contains("要解散的群"));
    }

    /** The owner sees the members (a paying joiner among them) and kicks the joiner (5,47). */
    @Test
    public void ownerSeesMembersAndKicksJoiner() throws Exception {
        Users.User me = Session.signIn(PHONE + "1001", "老王", 0);
        Groups.Group g = group(me, "踢人群", 0);
        // 500 fen is set before the joiner applies, so joining charges them.
        g.fee = 500;
        try (ImPeer joiner = new ImPeer(PHONE + "1002", "新人", 800)) {
            // Module 5, command 7 is the join request and command 8 its reply. Reading the reply
            // makes sure the join finished before the peer closes.
            joiner.send(5, 7, null, IMGroup.MBIMPduGroupJoinApplyReq.newBuilder().setGroupId(g.id).build());
            joiner.next(5, 8);
        }
        Users.User joiner = Users.byPhone(PHONE + "1002");
        assertTrue(g.isMember(joiner.id));
        // 800 - 500 = 300 fen left after paying the fee.
        assertEquals(300, joiner.balance);
        home(me);
        GroupDetailActivity detail = detail(g);
        RecyclerView overview = detail.findViewById(R.id.recyclerView);
        // idle(0) is called before the overview is read, so its children are laid out.
        Screens.idle(0);
        // The overview's second child opens GroupMemberActivity.
        overview.getChildAt(1).performClick();
        GroupMemberActivity members = (GroupMemberActivity) next();
        ListView list = members.findViewById(R.id.lv_group_member);
        // Two rows: the owner and the joiner.
        assertEquals(2, list.getAdapter().getCount());
        TextView manage = members.findViewById(R.id.toolbar).findViewById(R.id.tv_right_second);
        assertEquals("管理", manage.getText().toString());
        // With only one action in the toolbar, tv_right_last stays GONE.
        assertEquals("no empty button right of it", View.GONE, members.findViewById(R.id.tv_right_last).getVisibility());
        // Manage switches the list into delete mode and relabels the action "完成". The rows are
        // rebuilt afterwards.
        manage.performClick();
        assertEquals("完成", manage.getText().toString());
        Screens.idle(0);
        assertEquals("老王", ((TextView) row(list, 0).findViewById(R.id.group_member_nick)).getText().toString());
        TextView ownerDel = row(list, 0).findViewById(R.id.group_member_del_tv);
        assertEquals("不能删除", ownerDel.getText().toString());
        // The owner's row cannot be removed and has no click listener at all.
        assertFalse(ownerDel.hasOnClickListeners());
        assertEquals("新人", ((TextView) row(list, 1).findViewById(R.id.group_member_nick)).getText().toString());
        // the owner's row, scrolled off and reused for the joiner, offers the delete control again
        TextView reused = list.getAdapter().getView(1, row(list, 0), list).findViewById(R.id.group_member_del_tv);
        assertEquals("删除", reused.getText().toString());
        assertTrue(reused.hasOnClickListeners());

        // The delete control belongs to the freshly built joiner row. Its listener opens a confirm
        // dialog, and tv_sure sends the kick.
        row(list, 1).findViewById(R.id.group_member_del_tv).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.tv_sure).performClick();
        Screens.waitFor("the kick", () -> "删除成功!".equals(toast()));
        assertFalse(sure.isShowing());
        // After the kick, the list shrinks to one row and Groups drops the member. The detail
        // overview updates as well, which is checked last.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(g.isMember(joiner.id));
        Screens.waitFor("the detail again", () -> overview.getAdapter().getItemCount() == 1);
    }

    /** No AES key stored (as a logout leaves it): no upload token, so a picked group avatar is not uploaded. */
    @Test
    public void avatarWithoutAStoredKeyIsNotUploaded() throws Exception {
        Users.User me = Session.signIn(PHONE + "2101", "老王", 0);
        Groups.Group g = group(me, "无钥群", 0);
        home(me);
        GroupDetailActivity detail = detail(g);
        // The create screen is opened while the key is still stored. The key is cleared only after
        // both screens are up.
        CreateGroupActivity create = open(CreateGroupActivity.class, new Intent());
        SPManager.clearAES();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The same pick-and-shoot sequence runs on both avatar screens. Without a key no upload
        // token is fetched, so each one must report the failure.
        for (Activity screen : new Activity[]{create, detail}) {
            // Reset so that the toast read after the second screen is its own and not left over
            // from the first.
            ShadowToast.reset();
            screen.findViewById(R.id.iv_avatar).performClick();
            // shoot() is used instead of pickAvatar(), because pickAvatar() would wait for an
            // upload host that never comes.
            shoot(screen);
            assertEquals("上传失败", toast());
        }
    }

    /** The intro card: /v1/invitation/create (PAID, the slogan) → its URL as QR on the card → WeChat. */
    @Test
    public void introduceCardSharesToWeChat() throws Exception {
        Users.User me = Session.signIn(PHONE + "1101", "老王", 0);
        Groups.Group g = group(me, "介绍群", 1);
        g.intro = "唱K交友";
        home(me);
        GroupDetailActivity detail = detail(g);
        detail.findViewById(R.id.rl_share).performClick();
        IntroduceCardActivity card = (IntroduceCardActivity) next();
        // The card shows the group name in quotes and a default slogan in et_name.
        assertEquals("“介绍群”", text(card, R.id.tv_group_name));
        assertEquals("铁群，和好朋友视频唱K", text(card, R.id.et_name));
        card.findViewById(R.id.tv_share).performClick();
        // Sharing creates an invitation on the server and draws its URL as a QR code. Decoding
        // that QR and asking RestServer for its text must give back the slogan.
        assertEquals("铁群，和好朋友视频唱K", RestServer.invitationText(waitForQr(card)));
        assertTrue(weChatAsked());
    }

    /** The entry card: the slogan edited, /v1/invitation/create (FREE) → QR → WeChat Moments. */
    @Test
    public void shareCardSharesToMoments() throws Exception {
        Users.User me = Session.signIn(PHONE + "1201", "老王", 0);
        Groups.Group g = group(me, "入群卡群", 1);
        // 1250 fen is shown with two decimals, "¥12.50".
        g.fee = 1250;
        g.invitationCard = true;
        home(me);
        GroupDetailActivity detail = detail(g);
        detail.findViewById(R.id.rl_ruqunka).performClick();
        ShareCardActivity card = (ShareCardActivity) next();
        assertEquals("入群费 ¥12.50", text(card, R.id.tv_shanchuxian));
        // tv_edit toggles between edit mode ("完成") and read mode ("编辑"). The slogan typed in
        // between must be the one the invitation carries.
        card.findViewById(R.id.tv_edit).performClick();
        assertEquals("完成", text(card, R.id.tv_edit));
        ((EditText) card.findViewById(R.id.et_name)).setText("来唱歌吧");
        // Time is idled between the edit taps so each tap acts on its own.
        Screens.idle(600);
        card.findViewById(R.id.tv_edit).performClick();
        assertEquals("编辑", text(card, R.id.tv_edit));
        Screens.idle(600);
        card.findViewById(R.id.tv_friend).performClick();
        assertEquals("来唱歌吧", RestServer.invitationText(waitForQr(card)));
        assertTrue(weChatAsked());
    }

    /** The card saved as a JPEG in the gallery folder, then the media scan. */
    @Test
    public void saveCardToGallery() throws Exception {
        Users.User me = Session.signIn(PHONE + "1301", "老王", 0);
        Groups.Group g = group(me, "存图群", 1);
        home(me);
        // Both storage permissions are granted up front, so the save runs without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        GroupDetailActivity detail = detail(g);
        detail.findViewById(R.id.rl_share).performClick();
        IntroduceCardActivity card = (IntroduceCardActivity) next();
        // tv_xiazai writes the card image and then broadcasts a media scan for it.
        card.findViewById(R.id.tv_xiazai).performClick();
        assertEquals("保存图片成功!", toast());
        List<Intent> scans = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan is the last broadcast. Its data URI is the path of the saved file.
        Intent scan = scans.get(scans.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        File saved = new File(scan.getData().getPath());
        // The saved image must sit in a folder named "sampleapp" and decode to a non-empty bitmap.
        assertEquals("sampleapp", saved.getParentFile().getName());
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        assertNotNull(bitmap);
        assertTrue(bitmap.getWidth() > 0);
    }

    // ---- rules ------------------------------------------------------------------------------------

    /**
     * The fee: presets give whole yuan and are one choice; free entry needs ≥1 with at most two
     * decimals to save; CreateGroupActivity takes only whole yuan to enable its commit.
     */
    @Test
    public void feePresetsAndFreeEntry() throws Exception {
        home("1401", "老王", 0);
        // The create screen is opened directly here, while home (from the line above) supplies the
        // signed-in user and the IM connection.
        CreateGroupActivity create = open(CreateGroupActivity.class, new Intent());
        create.findViewById(R.id.ll_groupCost).performClick();
        EditInfoActivity edit = (EditInfoActivity) next();
        // A new group starts on the 9-yuan preset.
        assertEquals("9", text(edit, R.id.et_groupCost));
        ViewGroup row1 = edit.findViewById(R.id.ll_cb1);
        ViewGroup row2 = edit.findViewById(R.id.ll_cb2);
        EditText cost = edit.findViewById(R.id.et_groupCost);
        View save = edit.findViewById(R.id.tv_save);

        // The third box of the second row is the 499 preset. Picking 9 afterwards must uncheck it,
        // because only one preset can be chosen at a time.
        row2.getChildAt(2).performClick();
        assertEquals("499", cost.getText().toString());
        row1.getChildAt(0).performClick();
        assertEquals("9", cost.getText().toString());
        assertFalse(((CheckBox) row2.getChildAt(2)).isChecked());
        // Tapping the checked preset again clears it. An empty field cannot be saved.
        row1.getChildAt(0).performClick();
        assertEquals("", cost.getText().toString());
        assertFalse(save.isEnabled());

        // 0.5 is below the 1-yuan minimum, so save stays off.
        cost.setText("0.5");
        assertFalse(save.isEnabled());
        cost.setText("");
        // Appending "." to an empty field gives "0.", so free entry never starts with a bare
        // point.
        cost.getText().append(".");
        assertEquals("0.", cost.getText().toString());
        cost.setText("12.34");
        // A third decimal is refused: appending "5" to "12.34" leaves it unchanged.
        cost.getText().append("5");
        assertEquals("12.34", cost.getText().toString());
        cost.setText("12.5");
        assertTrue(save.isEnabled());
        save.performClick();
        deliver(create, edit);
        assertEquals("￥12.5元", text(create, R.id.et_groupCost));
        // 12.5 is allowed in the edit screen, but the create screen enables commit only for whole
        // yuan.
        assertFalse(create.findViewById(R.id.tv_commit).isEnabled());

        create.findViewById(R.id.ll_groupCost).performClick();
        EditInfoActivity again = (EditInfoActivity) next();
        // Reopening after a decimal fee shows an empty field rather than 12.5.
        assertEquals("", text(again, R.id.et_groupCost));
        ((EditText) again.findViewById(R.id.et_groupCost)).setText("12");
        again.findViewById(R.id.tv_save).performClick();
        deliver(create, again);
        assertEquals("￥12元", text(create, R.id.et_groupCost));
        assertTrue(create.findViewById(R.id.tv_commit).isEnabled());

        // a decimal fee after a whole one leaves the commit on; the fen are rounded, not cut
        editInfo(create, R.id.ll_groupCost, R.id.et_groupCost, "4.2");
        create.findViewById(R.id.tv_commit).performClick();
        Screens.waitFor("the code dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_id) != null);
        // Once 12 has enabled commit, a later "4.2" keeps it enabled, and the server stores 420
        // fen.
        assertEquals(420, Groups.byCode(text(ShadowDialog.getLatestDialog(), R.id.tv_id)).fee);
    }

    /** The join results the code shows: 393233 already in, 393234 fee not paid, 393235 no such group. */
    @Test
    public void joinResults() throws Exception {
        Users.User owner = Users.getOrCreate(PHONE + "1501");
        Users.User me = home("1502", "小张", 1000);

        Groups.Group mine = group(owner, "已加入的群", 0);
        // Membership is added directly in Groups, so the info screen must show "已在群中". Paying must
        // then report the already-in result.
        mine.addMember(me.id, Groups.ROLE_MEMBER);
        GroupInfoActivity info = groupInfo(mine);
        Screens.waitFor("the member label", () -> text(info, R.id.btn_join).equals("已在群中"));
        assertEquals("你已经在群中了!", pay(info));

        Groups.Group paid = group(owner, "收费群", 0);
        paid.fee = 800;
        GroupInfoActivity info2 = groupInfo(paid);
        info2.findViewById(R.id.btn_join).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.waitFor("the pay label", () -> text(dialog, R.id.btn_commit).equals("立即支付"));
        // The pay dialog was built while the balance was 1000 ≥ 800. Charging 500 afterwards
        // leaves 500 < 800, so the server refuses, and the balance stays 500.
        Users.charge(me.id, 500);
        dialog.findViewById(R.id.btn_commit).performClick();
        Screens.waitFor("the refusal", () -> "加群失败!".equals(toast()));
        assertFalse(paid.isMember(me.id));
        assertEquals(500, me.balance);

        Groups.Group gone = group(owner, "将解散的群", 0);
        GroupInfoActivity info3 = groupInfo(gone);
        // The group is dissolved after its info screen has loaded, so the join request reaches a
        // server that no longer has it.
        Groups.dissolve(gone.id);
        assertEquals("申请加群失败!", pay(info3));
    }

    /** Short of money: the dialog offers a top-up, and RechargeActivity opens with the shortfall. */
    @Test
    public void shortOfMoneyOpensRechargeWithShortfall() throws Exception {
        Users.User owner = Users.getOrCreate(PHONE + "1601");
        // With a balance of 500 fen against a fee of 1990, the dialog offers a top-up.
        Users.User me = home("1602", "小张", 500);
        Groups.Group g = group(owner, "贵的群", 0);
        g.fee = 1990;
        GroupInfoActivity info = groupInfo(g);
        info.findViewById(R.id.btn_join).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.waitFor("the balance", () -> text(dialog, R.id.tv_balance).equals("可用余额:5.0元"));
        assertEquals("余额不足,去充值", text(dialog, R.id.btn_commit));
        dialog.findViewById(R.id.btn_commit).performClick();
        Activity recharge = next();
        assertTrue(recharge instanceof RechargeActivity);
        // The shortfall passed in "data" is 1990 - 500 = 1490 fen. RechargeActivity shows it as
        // "14.9".
        assertEquals(1490, recharge.getIntent().getLongExtra("data", 0));
        assertEquals("14.9", text(recharge, R.id.et));
        assertFalse(g.isMember(me.id));
        assertEquals(500, me.balance);
    }

    /** A member quits: "退出并删除群组"; the group stays for the others and leaves my home. */
    @Test
    public void memberQuitsWhileGroupStays() throws Exception {
        Users.User owner = Users.getOrCreate(PHONE + "1701");
        Users.User me = Session.signIn(PHONE + "1702", "小张", 0);
        // Three members: the owner, one extra, and the signed-in user. After the quit, memberCount
        // must be 2 and the group must still exist.
        Groups.Group g = group(owner, "要退的群", 1);
        g.addMember(me.id, Groups.ROLE_MEMBER);
        // Gives the new home a group to list, so its loading can be awaited before the absence of
        // the left group is checked.
        group(me, "我的群", 0);
        home(me);
        Screens.waitFor("home lists the group", () -> Screens.texts(main).contains("要退的群"));
        GroupDetailActivity detail = detail(g);
        assertEquals(View.GONE, detail.findViewById(R.id.rl_yaoqingka).getVisibility());
        // A plain member's sheet and confirm dialog use the quit labels, not the dissolve ones.
        quit(detail, "退出并删除群组", "删除并退群");
        Screens.waitFor("home again", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        MainActivity home = (MainActivity) next();
        Screens.waitFor("home lists the groups", () -> Screens.texts(home).contains("我的群"));
        assertFalse(g.isMember(me.id));
        assertEquals(2, g.memberCount());
        assertNotNull(Groups.byId(g.id));
        assertFalse(Screens.texts(home).contains("要退的群"));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** A logged-in user on the home screen with the IM connection up. */
    private Users.User home(String phoneSuffix, String name, long balance) throws InterruptedException {
        // Each call signs in a new user, and the balance is in fen.
        Users.User me = Session.signIn(PHONE + phoneSuffix, name, balance);
        home(me);
        return me;
    }

    private void home(Users.User me) throws InterruptedException {
        // main always points at the home screen opened most recently. Session.awaitIm returns once
        // this user's IM connection is up.
        main = open(MainActivity.class, new Intent());
        Session.awaitIm(me.id);
    }

    /** A group of owner with extra members (named 成员1, 成员2 …). */
    private static Groups.Group group(Users.User owner, String name, int extraMembers) {
        // Extra members get phones built from the owner's first nine digits, a "9" and the index:
        // owner 13900020401 gives 13900020491 for 成员1. getOrCreate reuses a user with that phone,
        // and the name is overwritten each time.
        Groups.Group g = Groups.create(owner.id, name);
        for (int i = 1; i <= extraMembers; i++) {
            Users.User u = Users.getOrCreate(owner.phone.substring(0, 9) + "9" + i);
            u.name = "成员" + i;
            g.addMember(u.id, Groups.ROLE_MEMBER);
        }
        return g;
    }

    /** GroupDetailActivity as ChatActivity's toolbar opens it, once its (5,5) reply is shown. */
    private GroupDetailActivity detail(Groups.Group g) throws InterruptedException {
        // SimpleGroupInfo is put in the "data" extra. A protobuf builder rejects null in a setter,
        // so g.name and g.icon must be set before this call.
        Intent intent = new Intent();
        intent.putExtra("data", RESTGroup.SimpleGroupInfo.newBuilder()
                .setGroupId(g.id).setName(g.name).setIcon(g.icon).build());
        GroupDetailActivity detail = open(GroupDetailActivity.class, intent);
        // tv_group_id is filled only from the (5,5) reply. Waiting on it means every detail field
        // has loaded.
        Screens.waitFor("the detail", () -> text(detail, R.id.tv_group_id).length() > 0);
        return detail;
    }

    /** Taps a row of CreateGroupActivity, types into EditInfoActivity's field and saves. */
    private void editInfo(CreateGroupActivity create, int row, int field, String value) {
        // Every EditInfoActivity is started for a result. deliver() returns the saved value to
        // create.
        create.findViewById(row).performClick();
        EditInfoActivity edit = (EditInfoActivity) next();
        ((EditText) edit.findViewById(field)).setText(value);
        edit.findViewById(R.id.tv_save).performClick();
        deliver(create, edit);
    }

    /** Taps a row of the detail screen, types into GroupInfoUpdateActivity's field and saves. */
    private void edit(GroupDetailActivity detail, int row, int field, String value) throws InterruptedException {
        detail.findViewById(row).performClick();
        GroupInfoUpdateActivity update = (GroupInfoUpdateActivity) next();
        ((EditText) update.findViewById(field)).setText(value);
        // save() waits for the update screen to finish before it delivers the result.
        save(detail, update);
    }

    private void save(GroupDetailActivity detail, GroupInfoUpdateActivity update) throws InterruptedException {
        // The update screen finishes only after the server replies, so polling isFinishing waits
        // for that reply.
        update.findViewById(R.id.group_update_tv_save).performClick();
        Screens.waitFor("the update reply", update::isFinishing);
        deliver(detail, update);
    }

    /** The toolbar's sheet, then the confirm dialog; checks their labels. */
    private static void quit(GroupDetailActivity detail, String sheetLabel, String title) {
        // The toolbar's last item on the detail screen opens the quit sheet. Each dialog is taken
        // as the latest one shown.
        detail.findViewById(R.id.toolbar).findViewById(R.id.tv_right_last).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(sheetLabel, text(sheet, R.id.tv_quit_group));
        sheet.findViewById(R.id.tv_quit_group).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(title, text(confirm, R.id.tv_title));
        // tv_quit_ok sends the dissolve or quit request. The move to home follows asynchronously,
        // so callers wait for it.
        confirm.findViewById(R.id.tv_quit_ok).performClick();
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView builds a new row on every call. The view is not attached to
        // the ListView, but its listeners are set and can be clicked.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits for the QR code on a card and returns the text it encodes. */
    private static String waitForQr(Activity card) throws Exception {
        ImageView qr = card.findViewById(R.id.iv_erweima);
        Screens.waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The drawable's ARGB pixels feed ZXing. HybridBinarizer thresholds them, and decode
        // throws if no QR code is found, which fails the test.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(source))).getText();
    }

    /** GroupInfoActivity as SearchGroupActivity opens it, for the group found by its code. */
    private GroupInfoActivity groupInfo(Groups.Group g) throws InterruptedException {
        // Goes through the real search, as a user would, so GroupInfoActivity gets the extras that
        // search gives it.
        SearchGroupActivity search = open(SearchGroupActivity.class, new Intent());
        ((EditText) search.findViewById(R.id.et_search)).setText(g.code);
        search.findViewById(R.id.tv_search).performClick();
        Screens.waitFor("found", () -> search.findViewById(R.id.rl_group).getVisibility() == View.VISIBLE);
        search.findViewById(R.id.btn_look).performClick();
        return (GroupInfoActivity) next();
    }

    /**
     * The avatar as a user picks it: permissions held, the sheet's camera item, the camera writes
     * the photo, the cropper returns; the screen then uploads it to the Qiniu stand-in.
     */
    private void pickAvatar(Activity screen) throws Exception {
        // With the permissions granted up front, the click opens the photo sheet straight away,
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.iv_avatar).performClick();
        // The avatar click also fetches an upload token. The Qiniu host is stored with it, so a
        // non-empty host shows that the token arrived before the photo is taken.
        Screens.waitFor("the upload token", () -> !SPManager.getQiniuHost().isEmpty());
        shoot(screen);
    }

    /** The sheet's camera item, the camera writes the photo, the cropper returns. */
    private static void shoot(Activity screen) throws Exception {
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.tv_takePhoto).performClick();
        // getNextStartedActivity consumes the camera intent, so the following call sees the crop
        // intent.
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo is written to the file name the screen reads back, a 64×64 solid-colour JPEG
        // at quality 90.
        File photo = new File(screen.getExternalCacheDir(), "create_group.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An OK result with an empty intent tells the screen the camera wrote its file. The screen
        // then starts the cropper.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result returns the URI the crop was given, so the screen reads the same file
        // back.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(crop.getData()));
    }

    /** The icon URL CreateGroupActivity keeps once its upload ended (nothing on screen shows it). */
    private static String iconPath(CreateGroupActivity create) {
        try {
            // Reads the private field by reflection. Any reflective failure is turned into an
            // AssertionError so the test fails with its cause. The upload wait expects the field
            // to be non-null.
            Field f = CreateGroupActivity.class.getDeclaredField("groupIconPath");
            f.setAccessible(true);
            return (String) f.get(create);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the pay dialog, pays, and returns the toast the join result gave. */
    private static String pay(GroupInfoActivity info) throws InterruptedException {
        info.findViewById(R.id.btn_join).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.waitFor("the pay label", () -> text(dialog, R.id.btn_commit).equals("立即支付"));
        // Cleared before commit, so the wait below sees only the toast this join produces.
        ShadowToast.reset();
        dialog.findViewById(R.id.btn_commit).performClick();
        Screens.waitFor("the join result", () -> toast() != null);
        return toast();
    }

    /** Whether the WeChat SDK was asked to send (it refuses here: no WeChat app is installed). */
    private static boolean weChatAsked() {
        // The SDK logs the send attempt under a tag starting with "MicroMsg.SDK" even when it then
        // refuses. Finding a "sendReq" message is taken as proof that a share was tried.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("MicroMsg.SDK") && item.msg.startsWith("sendReq")) {
                return true;
            }
        }
        return false;
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Every launched screen is recorded so @After can unregister it.
        T a = Screens.launch(cls, intent);
        opened.add(a);
        return a;
    }

    private Activity next() {
        // Screens.next returns the screen built from the last started intent. A null result fails
        // at once with "no screen started".
        Activity a = Screens.next();
        assertNotNull("no screen started", a);
        opened.add(a);
        return a;
    }

    /** Hands the result a screen set (setResult, finish) back to the screen that started it for result. */
    private void deliver(Activity caller, Activity callee) {
        // The callee must already have called finish. Otherwise its result code and intent are not
        // final.
        assertTrue(callee.isFinishing());
        // The callee's own intent is passed as the request, so Robolectric matches it to the
        // caller's startActivityForResult call and its request code. idle(0) then runs the work
        // the result triggers.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        Screens.idle(0);
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is absent from the activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        // The same lookup as the Activity overload, but for views inside a dialog.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Returns null while no toast has been shown since the last ShadowToast.reset(). pay()
        // relies on this when it waits for a non-null toast.
        return ShadowToast.getTextOfLatestToast();
    }
}
