package sj.im.iron;

import com.trello.rxlifecycle2.RxLifecycle;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import sj.im.iron.http.HttpResponse;
import sj.im.iron.http.service.AccountApiService;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The REST envelope of the withdraw call, the one call no screen makes (the screens' tests
 * cover the other envelopes).
 */
@RunWith(RobolectricTestRunner.class)
public class RestEnvelopeTest {

    /** AccountApiService.withraw, enveloped by EncryptionInterceptor, returns its parsed HttpResponse. */
    @Test
    public void withrawThroughInterceptor_returnsParsedHttpResponse() throws Exception {
        Session.signIn("13900000104", "提现", 100);
        HttpResponse response = await(new AccountApiService().withraw(RESTAccount.AccountWithdrawReq.newBuilder().build(),
                RxLifecycle.<RESTBase.RESTBaseResultModel, Integer>bind(PublishSubject.<Integer>create())));
        assertEquals(0, response.mCode);
        assertTrue(response.mData instanceof RESTAccount.AccountWithdrawResp);
    }

    // ---------------------------------------------------------------------------------------------

    /** The first item of a call whose result is delivered on the main looper, running it meanwhile. */
    static <T> T await(ObservableSource<T> source) throws Exception {
        final AtomicReference<T> item = new AtomicReference<>();
        final AtomicReference<Throwable> error = new AtomicReference<>();
        // take(1) keeps only the first item; whichever of item and error is set first ends the
        // wait.
        Observable.wrap(source).take(1).subscribe(item::set, error::set);
        Screens.waitFor("a reply", () -> item.get() != null || error.get() != null);
        // An error is rethrown as an AssertionError carrying the cause, so the test fails with the
        // call's own exception; with no reply at all, waitFor fails after 10 s.
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return item.get();
    }
}
