/*
 * Pairs a target id, to, with message text.
 */
package sj.im.iron.data.bean;

public class AiteMsg {
    public long to;
    public String text;

    public AiteMsg(long to, String text){
        this.to = to;
        this.text = text;
    }
}
