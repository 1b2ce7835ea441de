/*
 * Declares Realm accessor pairs for a group id and its RealmList of GroupMember records.
 */
package io.realm;

import sj.im.iron.data.db.dbModel.GroupMember;

public interface GroupMemberListRealmProxyInterface {
    public RealmList<GroupMember> realmGet$members();
    public void realmSet$members(RealmList<GroupMember> members);
    public long realmGet$groupId();
    public void realmSet$groupId(long groupId);
}
