/*
 * Event object carrying one ChatBean, set by its constructor.
 */
package sj.im.iron.data.event;

import sj.im.iron.data.db.dbModel.ChatBean;

public class AiteEvent  {
    public ChatBean chatBean;

    public AiteEvent(ChatBean chatBean) {
        this.chatBean = chatBean;
    }
}
