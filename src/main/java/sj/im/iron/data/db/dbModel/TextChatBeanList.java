/*
 * Realm-persisted list of chat messages for one group, keyed by groupId so each group has at most
 * one stored list.
 */
package sj.im.iron.data.db.dbModel;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.TextChatBeanListRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class TextChatBeanList extends RealmObject implements TextChatBeanListRealmProxyInterface{
    @PrimaryKey
    public long groupId;
    public RealmList<ChatBean> chatBeanList;
    public TextChatBeanList(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Starts chatBeanList empty, so messages can be appended without a null check; each
        // element is a ChatBean link keyed by its own sendTime.
        realmSet$chatBeanList(new RealmList<ChatBean>());
    }

    @Override
    public RealmList<ChatBean> realmGet$chatBeanList() {
        return chatBeanList;
    }

    @Override
    public long realmGet$groupId() {
        return groupId;
    }

    @Override
    public void realmSet$chatBeanList(RealmList<ChatBean> chatBeanList) {
        this.chatBeanList = chatBeanList;
    }

    @Override
    public void realmSet$groupId(long groupId) {
        this.groupId = groupId;
    }
}
