/*
 * Holds string constants that name model fields, so Realm queries can use them instead of typed
 * literals. Each nested class groups the field names of one stored model. For example,
 * RealmManager finds a sender with RealmConfig.GroupMember.userId. Each string must match the
 * model's field name exactly, or the query fails.
 */
package sj.im.iron.data.db;

public class RealmConfig {

    /**
     * 成员列表
     */
    public class GroupMember {
        /**
         * These must equal the GroupMember model's field names; renaming a field means updating
         * its constant.
         */
        public static final String userId = "userId";
        public static final String avatar = "avatar";
        public static final String markupName = "markupName";
        public static final String groupId = "groupId";
        public static final String joinTime = "joinTime";
        public static final String role = "role";
        public static final String status = "status";
    }

    /**
     * 聊天内容
     */
    public class ChatBean {
        /**
         * Field names of the ChatBean model used in queries and sorts.
         */
        public static final String sendTime = "sendTime";
        public static final String contentType = "contentType";
        public static final String msgId = "msgId";
        public static final String localSign = "localSign";
        public static final String groupId = "groupId";
    }

    /**
     * 聊天列表
     */
    public class TextChatBeanList {
        /**
         * Same name as ChatBean.groupId; RealmManager's lookup uses the literal instead.
         */
        public static final String groupId = "groupId";
    }
}
