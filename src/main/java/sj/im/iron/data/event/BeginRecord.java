/*
 * Event with no fields; only its type carries meaning.
 */
package sj.im.iron.data.event;

public class BeginRecord {
}
