/*
 * Event carrying only a success flag, isSuccess, set by the constructor.
 */
package sj.im.iron.data.event;

public class PriRedPagEvent {
  public boolean isSuccess;
    public PriRedPagEvent(boolean isSuccess){
        this.isSuccess = isSuccess;
    }
}
