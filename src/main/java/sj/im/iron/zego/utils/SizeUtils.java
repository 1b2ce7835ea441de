/*
 * Declares an empty class with no fields or methods.
 */
package sj.im.iron.zego.utils;

public class SizeUtils {
}
