/*
 * Plain public fields, no logic; values are set directly.
 */
package sj.im.iron.data.bean;

public class SnBean {
    public String sn;
    public long to;
    public long amount;
    public int size;
    public int type;
}
