/*
 * Event with no fields and only the default constructor.
 */
package sj.im.iron.data.event;

public class GetAmount {
}
