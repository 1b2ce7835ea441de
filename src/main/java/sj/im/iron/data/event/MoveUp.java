/*
 * Event carrying an int offset, stored from the constructor's transy as transY.
 */
package sj.im.iron.data.event;

public class MoveUp {
    public int transY;
    public MoveUp(int transy){
        this.transY = transy;
    }
}
