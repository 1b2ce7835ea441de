/*
 * Declares the Retrofit endpoints that ApiManager calls. Each POST method sends its RequestBody to
 * a path that starts with a slash, so Retrofit resolves it against the host root of the base URL.
 * It returns an Observable of RESTBaseResultModel. downloadQiNiuFile is the only GET, and its
 * address comes entirely from the argument.
 */
package sj.im.iron.data.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import sj.im.iron.pb.RESTBase;

public interface ApiService {
    @POST("/v1/user/login")
    Observable<RESTBase.RESTBaseResultModel> getLogin(@Body RequestBody body);

    @POST("/v1/user/send/verification")
    Observable<RESTBase.RESTBaseResultModel> sendSmsCode(@Body RequestBody body);

    @POST("/v1/service/upload/get")
    Observable<RESTBase.RESTBaseResultModel> getQiNiu(@Body RequestBody body);

    @POST("/v1/user/update")
    Observable<RESTBase.RESTBaseResultModel> updateUser(@Body RequestBody body);

    @POST("/v1/group/all")
    Observable<RESTBase.RESTBaseResultModel> getAllGroup(@Body RequestBody body);

    @GET
    Observable<ResponseBody> downloadQiNiuFile(@Url String fileUrl);

    @POST("/v1/account/get")
    Observable<RESTBase.RESTBaseResultModel> getUserBalance(@Body RequestBody content);

    @POST("/v1/song/list/get")
    Observable<RESTBase.RESTBaseResultModel> getSongList(@Body RequestBody content);

    @POST("/v1/song/search")
    Observable<RESTBase.RESTBaseResultModel> searchSong(@Body RequestBody content);

    @POST("/v1/account/pay/micropay")
    Observable<RESTBase.RESTBaseResultModel> weixinPay(@Body RequestBody content);

    @POST("/v1/account/pay/alipay")
    Observable<RESTBase.RESTBaseResultModel> aliPay(@Body RequestBody content);

    @POST("/v1/invitation/create")
    Observable<RESTBase.RESTBaseResultModel> getWXShareUrl(@Body RequestBody content);

    @POST("/v1/user/logout")
    Observable<RESTBase.RESTBaseResultModel> loginOut(@Body RequestBody content);
}
