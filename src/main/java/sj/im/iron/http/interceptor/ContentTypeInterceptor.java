/*
 * Stamps the protobuf content type on both the Content-Type and Accept headers of every outgoing
 * request.
 */
package sj.im.iron.http.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.obrotor.fe.common.commons.ContentTypeCst;

/**
 * Marks every request as a protobuf body.
 */
public class ContentTypeInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value already set rather than adding a second one.
        Request request = chain.request().newBuilder()
                .header("Content-Type", ContentTypeCst.PROTOBUF_CONTENT_TYPE)
                .header("Accept", ContentTypeCst.PROTOBUF_CONTENT_TYPE)
                .build();
        return chain.proceed(request);
    }
}
