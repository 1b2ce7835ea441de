/*
 * Event pairing a group message send response from IMMsg with a requestId, both stored as given.
 */
package sj.im.iron.data.event;

import sj.im.iron.pb.IMMsg;

public class MsgLocalEvent {
  public IMMsg.MBIMPduGroupMessageSendResp resp;
    public long requestId;
    public MsgLocalEvent(IMMsg.MBIMPduGroupMessageSendResp resp, long requestId){
        this.resp = resp;
        this.requestId = requestId;
    }
}
