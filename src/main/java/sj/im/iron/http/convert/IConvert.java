/*
 * Base for turning raw bytes into an OkHttp request body.
 */
package sj.im.iron.http.convert;

import okhttp3.RequestBody;

public abstract class IConvert {

    protected abstract RequestBody convert(byte[] rawBytes);

}
