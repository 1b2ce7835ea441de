/*
 * Event with no constructor, so resp starts null and only starts false until a caller assigns
 * them.
 */
package sj.im.iron.data.event;

import sj.im.iron.pb.IMMsg;

public class SeeRedPagEvent {
    public IMMsg.MBIMPduGroupMessageEnvelopeGetResp resp;
    public boolean only;
}
