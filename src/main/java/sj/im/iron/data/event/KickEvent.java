/*
 * Event holding a groupId and a userId, in that constructor order.
 */
package sj.im.iron.data.event;

public class KickEvent {
    public long groupId;
    public long userId;

    public KickEvent(long groupId, long userId){
        this.groupId = groupId;
        this.userId = userId;
    }
}
