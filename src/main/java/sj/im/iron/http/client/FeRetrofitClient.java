/*
 * Supplies Retrofit service proxies whose calls pass through the encryption, content-type and
 * cache-control interceptors. ProtoConverterFactory converts bodies to and from protobuf messages.
 * The client shares the FeCache disk cache and the FeHttpConfig timeouts with CleanRetrofit.
 */
package sj.im.iron.http.client;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;

import sj.im.iron.data.api.ApiModule;
import sj.im.iron.http.cache.FeCache;
import sj.im.iron.http.config.FeHttpConfig;
import sj.im.iron.http.interceptor.CacheControlInterceptor;
import sj.im.iron.http.interceptor.ContentTypeInterceptor;
import sj.im.iron.http.interceptor.EncryptionInterceptor;

public class FeRetrofitClient implements IRetrofitClient {

    /**
     * Shared by every instance. Each constructor call replaces it, and the first getInstance call
     * creates it.
     */
    private static Retrofit RETROFIT;

    public static FeRetrofitClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public FeRetrofitClient() {
        // Application interceptors run in the order they are added, so EncryptionInterceptor sees
        // each outgoing request first and CacheControlInterceptor sees it last. Responses pass
        // back through them in reverse.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new EncryptionInterceptor())
                .addInterceptor(new ContentTypeInterceptor())
                .addInterceptor(new CacheControlInterceptor())
                .retryOnConnectionFailure(true)
                .readTimeout(FeHttpConfig.READ_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(FeHttpConfig.WRITE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .cache(FeCache.create())
                .build();

        RETROFIT = new Retrofit.Builder()
                .baseUrl(ApiModule.BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ProtoConverterFactory.create())
                .client(okHttpClient)
                .build();
    }

    @Override
    public <T> T create(Class<T> service) {
        // Throws a RuntimeException before Retrofit ever sees a null service class.
        if (service == null) {
            throw new RuntimeException("Api service is null!");
        }
        return RETROFIT.create(service);
    }

    private static class SingletonHolder {
        private static FeRetrofitClient INSTANCE = new FeRetrofitClient();
    }
}
