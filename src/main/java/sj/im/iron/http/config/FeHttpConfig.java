/*
 * Read and write timeouts, in seconds, for the HTTP clients.
 */
package sj.im.iron.http.config;

public class FeHttpConfig {

    public static final int READ_TIME_OUT_SECONDS = 20;

    public static final int WRITE_TIME_OUT_SECONDS = 20;

}
