/*
 * Lazily builds one Retrofit-backed ApiManager for the REST calls. It uses an OkHttp client with
 * the configured read and write timeouts, converts bodies as protobuf and returns RxJava 2 types.
 * Everything points at a base URL that is fixed when the class loads.
 */
package sj.im.iron.data.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.protobuf.ProtoConverterFactory;

import sj.im.iron.http.config.FeHttpConfig;

/**
 * Builds the ApiManager every REST call goes through. No encryption interceptor: the callers build
 * the encrypted RESTBASERequestModel themselves.
 */
public class ApiModule {

    /**
     * System property naming the backend's base URL.
     */
    public static final String BASE_URL_PROPERTY = "iron.api.baseUrl";
    /**
     * Used when the system property is absent. The property must be set before ApiModule is first
     * touched, because BASE_URL is read only once, in the static initializer.
     */
    public static final String DEFAULT_BASE_URL = "https://api.backend.example";
    /**
     * The backend's base URL, read once (also used by FeRetrofitClient and CleanRetrofit).
     */
    public static final String BASE_URL = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);

    private static ApiManager apiManager;

    /**
     * The manager is built once and cached.
     */
    public static synchronized ApiManager getApiManager() {
        // The method is synchronized, so concurrent first callers still build only one manager and
        // one OkHttp client.
        if (apiManager == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(FeHttpConfig.READ_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(FeHttpConfig.WRITE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(ProtoConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            apiManager = new ApiManager(retrofit.create(ApiService.class));
        }
        return apiManager;
    }
}
