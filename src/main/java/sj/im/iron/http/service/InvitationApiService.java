/*
 * Requests a group invitation and returns it as an HttpResponse. It follows the same pipeline as
 * the account service: protobuf request bytes go to getWXShareUrl, the stream is bound to a
 * lifecycle, the data field is AES-decrypted and parsed as a CreateInvitationResp, and the
 * scheduler transformer is applied.
 */
package sj.im.iron.http.service;

import android.support.annotation.NonNull;

import com.trello.rxlifecycle2.LifecycleTransformer;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import sj.im.iron.http.HttpResponse;
import sj.im.iron.http.api.ApiInvitation;
import sj.im.iron.http.client.FeRetrofitClient;
import sj.im.iron.http.convert.ByteConvertToProtoBuf;
import sj.im.iron.http.decrypt.AesDecryptResponse;
import sj.im.iron.http.utils.RxUtils;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;

public class InvitationApiService {

    /**
     * Static, so callers need no service instance.
     */
    public static ObservableSource<HttpResponse> create(@NonNull RESTGroup.CreateInvitationReq createInvitationReq, LifecycleTransformer<RESTBase.RESTBaseResultModel> lifecycleTransformer) {
        return FeRetrofitClient.getInstance().create(ApiInvitation.class)
                .getWXShareUrl(ByteConvertToProtoBuf.create(createInvitationReq.toByteArray()))
                .compose(lifecycleTransformer)
                .compose(RxUtils.applyTransformer(new Function<RESTBase.RESTBaseResultModel, HttpResponse>() {

                    @Override
                    public HttpResponse apply(@io.reactivex.annotations.NonNull RESTBase.RESTBaseResultModel restBaseResultModel) throws Exception {
                        // Parsing raw data without decrypting first would read ciphertext as
                        // protobuf.
                        RESTGroup.CreateInvitationResp resp =
                                RESTGroup.CreateInvitationResp.parseFrom(AesDecryptResponse.create(restBaseResultModel.getData().toByteArray()));
                        // The base model is passed along with the decoded reply, so the
                        // HttpResponse can use both.
                        return HttpResponse.buildResponse(resp, restBaseResultModel);
                    }
                }))
                .compose(RxUtils.schedulersTransformer());
    }


}
