/*
 * Marker interface with no methods, implemented by ChatBean.
 */
package sj.im.iron.data.db.dbModel;

public interface Message{
}
