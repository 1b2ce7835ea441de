/*
 * Event class with no fields, whose annotation suppresses all warnings.
 */
package sj.im.iron.data.event;

@SuppressWarnings("all")
public class MainRefresh {
}
