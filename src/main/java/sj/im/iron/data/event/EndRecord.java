/*
 * Event with no fields; an instance signals only through its type.
 */
package sj.im.iron.data.event;

public class EndRecord {
}
