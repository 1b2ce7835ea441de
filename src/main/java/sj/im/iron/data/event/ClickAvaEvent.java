/*
 * Event object carrying one ChatBean passed to its constructor.
 */
package sj.im.iron.data.event;

import sj.im.iron.data.db.dbModel.ChatBean;

public class ClickAvaEvent {
  public ChatBean chatBean;

  public ClickAvaEvent(ChatBean chatBean){
       this.chatBean = chatBean;
  }
}
