/*
 * Event pairing a PackageSendRetCode from the imcloud network package with a ChatBean, both stored
 * exactly as passed to the constructor.
 */
package sj.im.iron.data.event;

import iron.im.sj.imcloud.network.PackageSendRetCode;

import sj.im.iron.data.db.dbModel.ChatBean;

public class RetCodeEvent {
  public PackageSendRetCode retCode;
    public ChatBean chatBean;
    public RetCodeEvent(PackageSendRetCode retCode,ChatBean chatBean){
        this.retCode = retCode;
        this.chatBean = chatBean;
    }
}
