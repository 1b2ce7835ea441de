/*
 * Realm-persisted list of members for one group, keyed by groupId so each group has at most one
 * stored list.
 */
package sj.im.iron.data.db.dbModel;

import io.realm.GroupMemberListRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class GroupMemberList extends RealmObject implements GroupMemberListRealmProxyInterface{
    @PrimaryKey
    public long groupId;
    public RealmList<GroupMember> members ;
    public GroupMemberList() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The no-arg constructor starts members as an empty RealmList, so callers can add to it
        // without a null check.
        realmSet$members(new RealmList<GroupMember>());
    }

    @Override
    public long realmGet$groupId() {
        return groupId;
    }

    @Override
    public RealmList<GroupMember> realmGet$members() {
        return members;
    }

    @Override
    public void realmSet$groupId(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$members(RealmList<GroupMember> members) {
        this.members = members;
    }
}
