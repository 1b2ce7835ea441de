/*
 * Event carrying a single message id, msgId, set by the constructor.
 */
package sj.im.iron.data.event;

public class DoubleClick {
    public long msgId;
    public DoubleClick(long msgId){
        this.msgId = msgId;
    }
}
