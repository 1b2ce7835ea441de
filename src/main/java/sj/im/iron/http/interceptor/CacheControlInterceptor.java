/*
 * Rewrites each non-GET request so it bypasses the HTTP cache, and passes GET requests through
 * untouched.
 */
package sj.im.iron.http.interceptor;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Cache policy for the FeCache disk cache: GET requests keep their own headers, so downloads may be
 * answered from the cache; every other request (the encrypted protobuf POSTs, whose replies are
 * per user) always goes to the network.
 */
public class CacheControlInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The comparison is exact, so HEAD and every other method is forced to the network as
        // well.
        if (!"GET".equals(request.method())) {
            request = request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build();
        }
        return chain.proceed(request);
    }
}
