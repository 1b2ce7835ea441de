/*
 * Two reusable ObservableTransformers for compose(). One maps each item through a function; the
 * other moves subscription to the io scheduler and delivery to the Android main thread.
 */
package sj.im.iron.http.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Rx transformers for the http services.
 */
public class RxUtils {

    /**
     * Maps every item with the given function (the service parses the result model there).
     */
    public static <T, R> ObservableTransformer<T, R> applyTransformer(final Function<T, R> function) {
        return new ObservableTransformer<T, R>() {
            @Override
            public ObservableSource<R> apply(Observable<T> upstream) {
                // An exception thrown by the function ends the stream with onError; in RxJava 2 a
                // null result does the same.
                return upstream.map(function);
            }
        };
    }

    /**
     * Work on an io thread, results on the Android main thread.
     */
    public static <T> ObservableTransformer<T, T> schedulersTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                // subscribeOn decides where the upstream work runs; observeOn decides where onNext
                // and onError are delivered.
                return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
