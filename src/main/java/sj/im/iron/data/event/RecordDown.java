/*
 * Event with no fields; only its class distinguishes it.
 */
package sj.im.iron.data.event;

public class RecordDown {
}
