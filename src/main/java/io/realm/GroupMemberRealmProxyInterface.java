/*
 * Declares realmGet$/realmSet$ accessor pairs for one group member record: user and group ids,
 * avatar, role, join time, status, markupName, sex and phone, each read and written through its
 * own getter and setter.
 */
package io.realm;

public interface GroupMemberRealmProxyInterface {
    public long realmGet$userId();
    public void realmSet$userId(long userId);
    public String realmGet$avatar();
    public void realmSet$avatar(String avatar);
    public long realmGet$groupId();
    public void realmSet$groupId(long groupId);
    public int realmGet$role();
    public void realmSet$role(int role);
    public long realmGet$joinTime();
    public void realmSet$joinTime(long joinTime);
    public int realmGet$status();
    public void realmSet$status(int status);
    public String realmGet$markupName();
    public void realmSet$markupName(String markupName);
    public int realmGet$sex();
    public void realmSet$sex(int sex);
    public String realmGet$phone();
    public void realmSet$phone(String phone);
}
