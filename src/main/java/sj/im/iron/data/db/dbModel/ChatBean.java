/*
 * Realm-persisted chat message keyed by its send time, holding the sender as a linked GroupMember
 * along with read, success, status and type values. Each persisted field is read and written
 * through a realmGet$/realmSet$ pair declared by ChatBeanRealmProxyInterface, and the constructors
 * set fields only through those setters. compareTo orders messages by sendTime, setContent wraps a
 * media path in a small JSON object, and getLayoutId returns one fixed layout.
 */
package sj.im.iron.data.db.dbModel;

import android.support.annotation.NonNull;

import io.realm.ChatBeanRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.text.MessageFormat;

import sj.im.iron.R;

public class ChatBean extends RealmObject implements Comparable<ChatBean> ,Message, ChatBeanRealmProxyInterface{
    /**
     * As the primary key, sendTime must be distinct for every stored ChatBean, so it also serves
     * as the message's identity in the database.
     */
    @PrimaryKey
    public long sendTime;
    public boolean isSelf;
    public boolean isRead;
    public long msgId;
    public boolean isSuccess;
    public long localSign;
    public long groupId;
    public int redPagType;
    public int status;
    public String  content;
    public String  sn;
    public int  contentType;
    public GroupMember  member;

    public ChatBean(){
        // Runs only when this instance is a RealmObjectProxy, injecting its object context before
        // any of the setters below run.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A message made with the no-arg constructor starts as not sent by self and unread.
        realmSet$isSelf(false);
        realmSet$isRead(false);
    }
    public ChatBean(boolean isSelf, String  content, long sendTime, int status, long groupId, long msgId, int contentType, boolean isSuccess , long localSign , GroupMember member, String sn , boolean isRead , int redPagType) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isSelf(false);
        realmSet$isRead(false);
        realmSet$isSelf(isSelf);
        realmSet$content(content);
        realmSet$sendTime(sendTime);
        realmSet$status(status);
        realmSet$groupId(groupId);
        realmSet$msgId(msgId);
        realmSet$contentType(contentType);
        realmSet$isSuccess(isSuccess);
        realmSet$localSign(localSign);
        // Stores a new copy built by GroupMember's copy constructor rather than the caller's
        // object; a null member throws NullPointerException inside that constructor.
        realmSet$member(new GroupMember(member));
        realmSet$sn(sn);
        realmSet$isRead(isRead);
        realmSet$redPagType(redPagType);
    }

    /**
     * Uses a three-way comparison on sendTime instead of subtracting, so no long difference is
     * ever cast to int and overflow cannot flip the sign; for example 2000 vs 1000 gives 1, equal
     * times give 0, and 1000 vs 2000 gives -1.
     */
    @Override
    public int compareTo(@NonNull ChatBean chatBean) {
        return realmGet$sendTime()>chatBean.realmGet$sendTime()?1:((realmGet$sendTime()==chatBean.realmGet$sendTime())?0:-1);
    }

    /**
     * Returns the same layout for every message, whatever its contentType or isSelf.
     */
    public int getLayoutId() {
        return R.layout.layout_anchor;
    }

    // Stores the path wrapped as a {"media-url": "..."} JSON object
    public void setContent(String  path) {
        // In MessageFormat, '{' and '}' are literal braces and {0} is the path, so "a/b.jpg"
        // becomes {"media-url": "a/b.jpg"}; the path is inserted as is, and a null path yields the
        // text null.
        realmSet$content(MessageFormat.format("'{'\"media-url\": \"{0}\"'}'",path));
    }

    /**
     * The accessors read and write the public fields directly; setContent stores its JSON through
     * realmSet$content, while realmSet$content stores any string unchanged.
     */
    @Override
    public String realmGet$content() {
        return content;
    }

    @Override
    public int realmGet$contentType() {
        return contentType;
    }

    @Override
    public long realmGet$groupId() {
        return groupId;
    }

    @Override
    public boolean realmGet$isRead() {
        return isRead;
    }

    @Override
    public boolean realmGet$isSelf() {
        return isSelf;
    }

    @Override
    public boolean realmGet$isSuccess() {
        return isSuccess;
    }

    @Override
    public long realmGet$localSign() {
        return localSign;
    }

    @Override
    public GroupMember realmGet$member() {
        return member;
    }

    @Override
    public long realmGet$msgId() {
        return msgId;
    }

    @Override
    public int realmGet$redPagType() {
        return redPagType;
    }

    @Override
    public long realmGet$sendTime() {
        return sendTime;
    }

    @Override
    public String realmGet$sn() {
        return sn;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$content(String content) {
        this.content = content;
    }

    @Override
    public void realmSet$contentType(int contentType) {
        this.contentType = contentType;
    }

    @Override
    public void realmSet$groupId(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$isRead(boolean isRead) {
        this.isRead = isRead;
    }

    @Override
    public void realmSet$isSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    @Override
    public void realmSet$isSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    @Override
    public void realmSet$localSign(long localSign) {
        this.localSign = localSign;
    }

    @Override
    public void realmSet$member(GroupMember member) {
        this.member = member;
    }

    @Override
    public void realmSet$msgId(long msgId) {
        this.msgId = msgId;
    }

    @Override
    public void realmSet$redPagType(int redPagType) {
        this.redPagType = redPagType;
    }

    @Override
    public void realmSet$sendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public void realmSet$sn(String sn) {
        this.sn = sn;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }
}
