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
    public static final String DEFAULT_BASE_URL = "https://api.backend.example";

    private static ApiManager apiManager;
    private static String apiManagerBaseUrl;

    /**
     * The manager is cached and built again when the base URL setting changes.
     */
    public static synchronized ApiManager getApiManager() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        if (apiManager == null || !baseUrl.equals(apiManagerBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(FeHttpConfig.READ_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(FeHttpConfig.WRITE_TIME_OUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(ProtoConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            apiManager = new ApiManager(retrofit.create(ApiService.class));
            apiManagerBaseUrl = baseUrl;
        }
        return apiManager;
    }
}
