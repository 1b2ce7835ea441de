/*
 * Content-Type header values for JSON and protobuf bodies.
 */
package com.obrotor.fe.common.commons;

public class ContentTypeCst {

    public static final String APPLICATION_JSON = "application/json";
    public static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";
}
