/*
 * URL scheme prefixes for building HTTPS or HTTP addresses.
 */
package com.obrotor.fe.common.commons;

public class HttpCst {

    public static final String HTTPS = "https://";
    public static final String HTTP = "http://";
}
