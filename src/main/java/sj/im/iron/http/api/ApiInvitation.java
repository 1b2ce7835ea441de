/*
 * Retrofit interface that posts a body to the invitation create endpoint and emits the base result
 * model.
 */
package sj.im.iron.http.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import sj.im.iron.pb.RESTBase;

public interface ApiInvitation {

    @POST("/v1/invitation/create")
    Observable<RESTBase.RESTBaseResultModel> getWXShareUrl(@Body RequestBody body);
}
