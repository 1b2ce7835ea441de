/*
 * Sends an account withdrawal request and turns the reply into an HttpResponse. The request is
 * serialized to protobuf bytes and wrapped by ByteConvertToProtoBuf as the call body. The Retrofit
 * call is tied to the caller's lifecycle. Each base result's data field is then AES-decrypted and
 * parsed as a withdraw response. The scheduler transformer is applied last.
 */
package sj.im.iron.http.service;

import com.trello.rxlifecycle2.LifecycleTransformer;

import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import sj.im.iron.http.HttpResponse;
import sj.im.iron.http.api.ApiAccount;
import sj.im.iron.http.client.FeRetrofitClient;
import sj.im.iron.http.convert.ByteConvertToProtoBuf;
import sj.im.iron.http.decrypt.AesDecryptResponse;
import sj.im.iron.http.utils.RxUtils;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;

public class AccountApiService {


    public ObservableSource<HttpResponse> withraw(RESTAccount.AccountWithdrawReq accountWithdrawReq, LifecycleTransformer<RESTBase.RESTBaseResultModel> lifecycle) {

        return FeRetrofitClient.getInstance().create(ApiAccount.class)
                .withDraw(ByteConvertToProtoBuf.create(accountWithdrawReq.toByteArray()))
                .compose(lifecycle)
                .compose(RxUtils.applyTransformer(new Function<RESTBase.RESTBaseResultModel, HttpResponse>() {
                    @Override
                    public HttpResponse apply(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) throws Exception {
                        // The data field holds encrypted bytes, so it must be decrypted before
                        // parseFrom; a decrypt or parse exception is thrown out of apply.
                        RESTAccount.AccountWithdrawResp resp = RESTAccount.AccountWithdrawResp.parseFrom(AesDecryptResponse.create(restBaseResultModel.getData().toByteArray()));
                        return HttpResponse.buildResponse(resp, restBaseResultModel);
                    }
                }))
                .compose(RxUtils.schedulersTransformer());

    }
}
