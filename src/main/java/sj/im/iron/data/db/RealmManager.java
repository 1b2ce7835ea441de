/*
 * Static helpers that store IM data in Realm through the default instance, which works only after
 * init has run with a Context. Member lists are turned from protobuf messages into GroupMember
 * models, all held in one GroupMemberList per group. Group messages become ChatBean objects whose
 * content is chosen by message type and which carry a copied sender record. Each is then written
 * inside a TextChatBeanList through an async transaction.
 */
package sj.im.iron.data.db;

import android.content.Context;

import io.realm.Realm;

import java.util.List;

import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.data.db.dbModel.GroupMemberList;
import sj.im.iron.data.db.dbModel.TextChatBeanList;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.utils.GsonUtils;

/**
 * 数据库操作
 */
public class RealmManager {

    /**
     * Every call gets the default instance again, so init must run before the first use.
     */
    public static Realm getRealm() {
        return Realm.getDefaultInstance();
    }

    public static void init(Context context) {
        Realm.init(context);
    }

    /**
     * 存储群成员列表
     */
    public static void copyMemberListToRealm(long groupId, List<IMBase.MBIMGroupMember> groupMemberList) {
        // One wrapper per group, keyed by the groupId argument, while each member takes groupId
        // from its own message.
        GroupMemberList gml = new GroupMemberList();
        gml.groupId = groupId;
        for (IMBase.MBIMGroupMember gm : groupMemberList) {
            GroupMember mgm = new GroupMember();
            mgm.userId = gm.getUserId();
            mgm.avatar = gm.getAvatar();
            mgm.groupId = gm.getGroupId();
            mgm.joinTime = gm.getJoinTime();
            mgm.markupName = gm.getMarkupName();
            // Role and sex are stored as the int values of their enums.
            mgm.role = gm.getRoleValue();
            mgm.status = gm.getStatus();
            mgm.sex = gm.getSexValue();
            gml.members.add(mgm);
        }
        // An empty list still stores the group, with no members.
        getRealm().copyToRealmOrUpdate(gml);
    }

    /**
     * Adds a message to the group's stored list, making the list when the group has none yet.
     * Runs inside a transaction of realm.
     */
    public static void addToGroupList(Realm realm, long groupId, ChatBean bean) {
        // The literal matches RealmConfig.TextChatBeanList.groupId.
        TextChatBeanList list = realm.where(TextChatBeanList.class).equalTo("groupId", groupId).findFirst();
        // A new list is built unmanaged, so it must be copied in; a found list is already managed,
        // so adding to it writes at once.
        if (list == null) {
            list = new TextChatBeanList();
            list.realmSet$groupId(groupId);
            list.realmGet$chatBeanList().add(bean);
            realm.copyToRealmOrUpdate(list);
        } else {
            list.realmGet$chatBeanList().add(bean);
        }
    }

    /**
     * 群消息存储到数据库
     */
    public static ChatBean copyTextMsgToRealm(long groupId, IMBase.MBIMGroupMessage msg, String localPath) {
        // Starts as not own, read and, further on, successful; only voice sets isRead to false.
        final ChatBean cb = new ChatBean();
        cb.isSelf = false;
        cb.msgId = msg.getId();
        cb.isRead = true;
        if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT) {
            cb.content = msg.getContent();
        } else if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE) {
            // Voice keeps the caller's localPath, not the message content.
            cb.content = localPath;
            cb.isRead = false;
        } else if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE) {
            // Image and video content is parsed JSON, of which only mediaUrl is kept.
            cb.content = GsonUtils.jsonToMedia(msg.getContent()).mediaUrl;
        } else if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO) {
            cb.content = GsonUtils.jsonToMedia(msg.getContent()).mediaUrl;
        } else if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE) {
            // A red envelope keeps the full JSON as content and also takes sn and type from it,
            // parsing the content twice.
            cb.sn = GsonUtils.jsonToSnBean(msg.getContent()).sn;
            cb.content = msg.getContent();
            cb.redPagType = GsonUtils.jsonToSnBean(msg.getContent()).type;
        } else if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT) {
            cb.content = msg.getContent();
        } else if (msg.getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC) {
            cb.content = msg.getContent();
        }
        // Types not matched above leave content unset but still get these fields.
        cb.sendTime = msg.getSendTime();
        // The lookup matches userId alone, so a record stored under another group can be the one
        // copied.
        GroupMember gm = getRealm().where(GroupMember.class)
                .equalTo(RealmConfig.GroupMember.userId, msg.getFrom()).findFirst();
        // The sender is found by userId and copied into a new GroupMember, which is attached to
        // this bean. A sender not stored yet (a group not opened so far) gets one with only its id.
        GroupMember mgm = gm == null ? new GroupMember() : new GroupMember(gm);
        // Set again so the id is present even on a fresh GroupMember.
        mgm.userId = msg.getFrom();
        cb.member = mgm;
        cb.contentType = msg.getContentTypeValue();
        cb.groupId = groupId;
        cb.isSuccess = true;
        // The wrapper holds only this bean, keyed by the group.
        final TextChatBeanList tcb = new TextChatBeanList();
        tcb.groupId = groupId;
        tcb.chatBeanList.add(cb);
        // The write is async, so this method returns before the bean is stored.
        getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                getRealm().copyToRealmOrUpdate(tcb);
            }
        });
        // The returned bean is the unmanaged object built here.
        return cb;
    }
}
