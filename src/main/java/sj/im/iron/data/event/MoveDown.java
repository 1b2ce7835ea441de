/*
 * Event with no fields, unlike MoveUp, which carries an offset.
 */
package sj.im.iron.data.event;

public class MoveDown {
}
