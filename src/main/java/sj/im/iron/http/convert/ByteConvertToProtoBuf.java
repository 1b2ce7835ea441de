/*
 * Wraps already-serialized bytes in an OkHttp request body labelled application/x-protobuf, ready
 * to post through the Retrofit interfaces.
 */
package sj.im.iron.http.convert;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ByteConvertToProtoBuf extends IConvert {

    private ByteConvertToProtoBuf() {
    }

    public static RequestBody create(byte[] rawBytes) {
        // A throwaway instance does the conversion.
        return new ByteConvertToProtoBuf().convert(rawBytes);
    }

    @Override
    protected RequestBody convert(byte[] rawBytes) {
        return RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), rawBytes);
    }
}
