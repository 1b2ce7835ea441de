/*
 * Event type with no fields; its class alone is the signal.
 */
package sj.im.iron.data.event;

public class GoMain {
}
