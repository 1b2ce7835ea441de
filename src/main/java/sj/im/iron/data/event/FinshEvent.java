/*
 * Event class with no fields; receivers can match it only by type.
 */
package sj.im.iron.data.event;

public class FinshEvent {
}
