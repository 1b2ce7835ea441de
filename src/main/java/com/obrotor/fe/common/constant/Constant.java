/*
 * App-wide debug switch, tag string and root directory name.
 */
package com.obrotor.fe.common.constant;

public class Constant {

    public final static boolean DEBUG = true;

    public final static String TAG = "kqc";

    public final static String ROOT_DIR = ".cyb";
}
