/*
 * Wraps each ApiService call so callers pass bytes and get a scheduled Observable back. Every
 * byte-array method takes an already serialized protobuf message, wraps it in a RequestBody typed
 * as protobuf, calls the matching endpoint and applies applyScheduler. The request then runs on an
 * IO thread and its result arrives on the Android main thread. downloadQiNiuFile instead takes a
 * full URL and keeps both subscribing and observing on IO. As with any Retrofit Observable,
 * nothing is sent until a subscriber attaches.
 */
package sj.im.iron.data.api;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import sj.im.iron.pb.RESTBase;

public class ApiManager {

    /**
     * The one service every call goes through, set once by the constructor and shared by all
     * methods.
     */
    private ApiService mService;

    public ApiManager(ApiService service){
        mService=service;
    }

    public Observable<RESTBase.RESTBaseResultModel> login(byte[] content) {
        // The content bytes are sent as is, so the caller must have serialized the request message
        // already; the same media type string is parsed again on each call.
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.getLogin(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> sendSmsCode(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.sendSmsCode(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> getQiNiu(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.getQiNiu(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> updateUser(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.updateUser(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> getAllGroup(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.getAllGroup(body).compose(applyScheduler());
    }

    public Observable<ResponseBody> downloadQiNiuFile(String url) {
        // Both steps stay on IO, so a subscriber can read the raw body, for example to write a
        // file, without blocking the main thread.
        return mService.downloadQiNiuFile(url).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }

    public Observable<RESTBase.RESTBaseResultModel> getUserBalance(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.getUserBalance(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> getSongList(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.getSongList(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> searchSong(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.searchSong(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> weixinPay(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.weixinPay(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> aliPay(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.aliPay(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> getWXShareUrl(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.getWXShareUrl(body).compose(applyScheduler());
    }

    public Observable<RESTBase.RESTBaseResultModel> loginOut(byte[] content) {
        RequestBody body = RequestBody.create(MediaType.parse("application/x-protobuf; charset=utf-8"), content);
        return mService.loginOut(body).compose(applyScheduler());
    }

    /**
     * Generic in T so one helper serves every endpoint through compose, and the element type stays
     * unchanged.
     */
    private <T> ObservableTransformer<T, T> applyScheduler() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(@NonNull Observable<T> upstream) {
                // subscribeOn moves the network work off the main thread; observeOn then delivers
                // onNext, onError and onComplete on the main thread, so subscribers may update
                // views.
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
