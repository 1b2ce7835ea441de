/*
 * Protobuf media type string carrying a UTF-8 charset parameter.
 */
package com.obrotor.fe.common.commons;

public class MediaTypeCst {

    public static final String PROTOBUF_MEDIA_TYPE = "application/x-protobuf; charset=utf-8";
}
