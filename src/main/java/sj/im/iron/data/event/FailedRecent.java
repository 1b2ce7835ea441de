/*
 * Event object holding the ChatBean handed to its constructor.
 */
package sj.im.iron.data.event;

import sj.im.iron.data.db.dbModel.ChatBean;

public class FailedRecent {
  public ChatBean chatBean;

  public FailedRecent(ChatBean chatBean){
      this.chatBean = chatBean;
  }
}
