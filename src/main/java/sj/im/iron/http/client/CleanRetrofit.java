/*
 * Supplies Retrofit service proxies over an OkHttp client that has the CacheControlInterceptor,
 * connection retry, the FeHttpConfig timeouts and the shared FeCache disk cache. It adds no
 * converter factory, so services can bind only Retrofit's built-in body types such as RequestBody
 * and ResponseBody.
 */
package sj.im.iron.http.client;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import sj.im.iron.data.api.ApiModule;
import sj.im.iron.http.cache.FeCache;
import sj.im.iron.http.config.FeHttpConfig;
import sj.im.iron.http.interceptor.CacheControlInterceptor;

public class CleanRetrofit implements IRetrofitClient {

    /**
     * Shared by every instance, and each constructor call replaces it.
     */
    private static Retrofit RETROFIT;

    public CleanRetrofit() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new CacheControlInterceptor())
                .retryOnConnectionFailure(true)
                .readTimeout(FeHttpConfig.READ_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(FeHttpConfig.WRITE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                .cache(FeCache.create())
                .build();

        RETROFIT = new Retrofit.Builder()
                .baseUrl(ApiModule.BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    public static CleanRetrofit getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, when the JVM initialises the holder class, which it
         * does only once.
         */
        private static CleanRetrofit INSTANCE = new CleanRetrofit();
    }

    @Override
    public <T> T create(Class<T> service) {
        if (service == null) {
            throw new RuntimeException("Api service is null!");
        }
        return RETROFIT.create(service);
    }


}
