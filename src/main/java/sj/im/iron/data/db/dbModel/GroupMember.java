/*
 * Realm-persisted member of a group, keyed by userId, with name, role, status, sex, avatar, phone
 * and join time. Fields are accessed through the realmGet$/realmSet$ pairs of
 * GroupMemberRealmProxyInterface, and a copy constructor builds a new instance from another
 * member, which ChatBean uses to hold its sender.
 */
package sj.im.iron.data.db.dbModel;

import io.realm.GroupMemberRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class GroupMember extends RealmObject implements GroupMemberRealmProxyInterface{

    /**
     * Primary key: each stored GroupMember needs a distinct userId, and groupId is not part of the
     * key, so one user maps to a single stored row even across several groups.
     */
    @PrimaryKey
    public long userId;
    public String markupName;
    public long groupId;
    public long joinTime;
    public int sex;
    public int role;
    public int status;
    public String avatar;
    public String phone;

    /**
     * Injects the object context only when this instance is a RealmObjectProxy; otherwise the
     * fields keep Java defaults of 0 and null.
     */
    public GroupMember(){
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies each of the nine fields through the source's getters; strings are shared references,
     * and a null argument throws NullPointerException on the first getter call.
     */
    public GroupMember(GroupMember groupMember) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$userId(groupMember.realmGet$userId());
        realmSet$groupId(groupMember.realmGet$groupId());
        realmSet$markupName(groupMember.realmGet$markupName());
        realmSet$role(groupMember.realmGet$role());
        realmSet$status(groupMember.realmGet$status());
        realmSet$avatar(groupMember.realmGet$avatar());
        realmSet$joinTime(groupMember.realmGet$joinTime());
        realmSet$sex(groupMember.realmGet$sex());
        realmSet$phone(groupMember.realmGet$phone());
    }

    /**
     * Plain field accessors required by the proxy interface, with no validation on any value.
     */
    @Override
    public String realmGet$avatar() {
        return avatar;
    }

    @Override
    public long realmGet$groupId() {
        return groupId;
    }

    @Override
    public long realmGet$joinTime() {
        return joinTime;
    }

    @Override
    public String realmGet$markupName() {
        return markupName;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public int realmGet$role() {
        return role;
    }

    @Override
    public int realmGet$sex() {
        return sex;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public long realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$avatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    public void realmSet$groupId(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$joinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    @Override
    public void realmSet$markupName(String markupName) {
        this.markupName = markupName;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$role(int role) {
        this.role = role;
    }

    @Override
    public void realmSet$sex(int sex) {
        this.sex = sex;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public void realmSet$userId(long userId) {
        this.userId = userId;
    }
}
