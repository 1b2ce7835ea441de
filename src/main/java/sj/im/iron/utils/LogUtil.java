/*
 * Offers a logging call surface in which every method has an empty body, so calls through it
 * produce no output.
 */
package sj.im.iron.utils;

public class LogUtil {

  public static void v(String log) {
  }

  public static void d(String msg) {
  }

  public static void d(String tag, String msg) {
  }

  public static void i(String msg) {
  }

  public static void w(String msg) {
  }

  public static void e(String msg) {
  }
}
