/*
 * Event pairing an sn string with an isSuccess flag, both stored as given.
 */
package sj.im.iron.data.event;

public class RedPagSNEvent {
    public String sn;
    public boolean isSuccess;
    public RedPagSNEvent(String sn , boolean isSuccess){
        this.sn = sn;
        this.isSuccess = isSuccess;
    }
}
