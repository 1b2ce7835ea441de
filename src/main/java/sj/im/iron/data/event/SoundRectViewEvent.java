/*
 * Event with no fields; its type alone is the signal.
 */
package sj.im.iron.data.event;

public class SoundRectViewEvent {
}
