/*
 * Reads the whole outgoing body into memory and wraps it with AesEncryptReqHandler. It then sends
 * a request with the same method, URL and headers, carrying the wrapped bytes instead of the
 * original body.
 */
package sj.im.iron.http.interceptor;

import com.obrotor.fe.common.commons.MediaTypeCst;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import sj.im.iron.http.encrypt.AesEncryptReqHandler;

/**
 * Replaces the raw protobuf request body with the envelope RESTBASERequestModel{AES(body) with the
 * stored key, RSA(user id) token}. Responses pass unchanged; the services decrypt them.
 */
public class EncryptionInterceptor implements Interceptor {

    private static final MediaType PROTOBUF = MediaType.parse(MediaTypeCst.PROTOBUF_MEDIA_TYPE);

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        RequestBody body = request.body();
        // Requests without a body, such as GET, are sent as they are.
        if (body == null) {
            return chain.proceed(request);
        }
        Buffer buffer = new Buffer();
        // writeTo copies the body once into memory; only the encrypted replacement is sent on.
        body.writeTo(buffer);
        byte[] envelope;
        try {
            envelope = AesEncryptReqHandler.create(buffer.readByteArray());
        } catch (IllegalStateException e) {
            // No key or user yet: the call fails instead of sending the body unencrypted.
            throw new IOException("Request encryption failed", e);
        }
        // The body's own content type is kept; only a body without one gets the protobuf type.
        MediaType type = body.contentType() != null ? body.contentType() : PROTOBUF;
        Request encrypted = request.newBuilder()
                .method(request.method(), RequestBody.create(type, envelope))
                .build();
        return chain.proceed(encrypted);
    }
}
