/*
 * Declares Realm accessor pairs for a group id and its RealmList of ChatBean records.
 */
package io.realm;

import sj.im.iron.data.db.dbModel.ChatBean;

public interface TextChatBeanListRealmProxyInterface {
    public RealmList<ChatBean> realmGet$chatBeanList();
    public void realmSet$chatBeanList(RealmList<ChatBean> chatBeanList);
    public long realmGet$groupId();
    public void realmSet$groupId(long groupId);
}
