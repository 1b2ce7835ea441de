/*
 * Declares paired realmGet$/realmSet$ accessors for the fields of a chat record: message id, send
 * time, content and its type codes, status, read and success flags, group id, sn, localSign and a
 * linked member.
 */
package io.realm;

import sj.im.iron.data.db.dbModel.GroupMember;

public interface ChatBeanRealmProxyInterface {
    public long realmGet$msgId();
    public void realmSet$msgId(long msgId);
    public long realmGet$sendTime();
    public void realmSet$sendTime(long sendTime);
    public String realmGet$content();
    public void realmSet$content(String content);
    public int realmGet$contentType();
    public void realmSet$contentType(int contentType);
    public int realmGet$redPagType();
    public void realmSet$redPagType(int redPagType);
    public int realmGet$status();
    public void realmSet$status(int status);
    public boolean realmGet$isSelf();
    public void realmSet$isSelf(boolean isSelf);
    /**
     * member is the one accessor pair typed by another model class, GroupMember, rather than by a
     * primitive or a string.
     */
    public GroupMember realmGet$member();
    public void realmSet$member(GroupMember member);
    public long realmGet$groupId();
    public void realmSet$groupId(long groupId);
    public boolean realmGet$isSuccess();
    public void realmSet$isSuccess(boolean isSuccess);
    public String realmGet$sn();
    public void realmSet$sn(String sn);
    public boolean realmGet$isRead();
    public void realmSet$isRead(boolean isRead);
    public long realmGet$localSign();
    public void realmSet$localSign(long localSign);
}
