/*
 * Retrofit interface that posts a body to the account withdraw endpoint and emits the base result
 * model.
 */
package sj.im.iron.http.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import sj.im.iron.pb.RESTBase;

public interface ApiAccount {

    @POST("/v1/account/withdraw")
    Observable<RESTBase.RESTBaseResultModel> withDraw(@Body RequestBody body);

}
