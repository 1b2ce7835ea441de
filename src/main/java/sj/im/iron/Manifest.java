/*
 * Holds a permission name as a string constant.
 */
package sj.im.iron;

public final class Manifest {

  public final static class permission {
    public static final String iron = "getui.permission.GetuiService.sj.im.iron";
  }

}
