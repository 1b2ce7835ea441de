// Stand-in for Realm Java (native librealm-jni.so, can't load here): the entry point, backed by an
// in-memory store (MemoryStore) that lives as long as the process. All instances of a process see
// the same data; a thread that runs a write transaction sees it from any instance it gets with
// getDefaultInstance(), which is how the callers use it inside Transaction.execute. Nothing is
// written to disk, so data does not survive a restart of the process.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Realm {

    private static final String TAG = "Realm";

    /** The Application given to init; a different one (a new process, as in tests) gets an empty store. */
    private static Context initContext;
    private static MemoryStore current;
    private static ExecutorService asyncExecutor;

    private final MemoryStore store;

    /**
     * No method checks the calling thread here, while Realm throws IllegalStateException when an
     * instance is used from a thread other than the one that got it.
     */
    private Realm(MemoryStore store) {
        this.store = store;
    }

    /** Must run before getDefaultInstance, once per process (RealmManager.init). */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != initContext) {
            initContext = app;
            current = new MemoryStore();
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (current == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        // A fresh instance on every call here, while Realm hands back one reference-counted
        // instance per thread that callers must close.
        return new Realm(current);
    }

    public <E extends RealmObject> RealmQuery<E> where(final Class<E> clazz) {
        return new RealmQuery<>(store, clazz, new RealmQuery.Source<E>() {
            @Override
            public List<E> rows() {
                return store.rows(clazz);
            }
        });
    }

    /**
     * Stores a copy of the object, or overwrites the stored object with the same primary key, and
     * returns the stored instance. Linked objects and list elements are stored the same way. Needs
     * a write transaction.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        store.checkInTransaction();
        if (MemoryStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        return store.copyOrUpdate(object, new IdentityHashMap<Object, Object>());
    }

    /**
     * Runs the transaction on this thread and commits it. If it throws, every change it made is
     * undone and the exception goes on to the caller.
     */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        store.begin();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.cancel();
            throw e;
        }
        store.commit();
    }

    /**
     * Returns nothing here, while Realm returns a RealmAsyncTask that can cancel the transaction.
     */
    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction on a background thread (one for the process, so async transactions run
     * in the order they were started), then calls onSuccess or onError on the calling thread's
     * Looper; on the background thread if the caller has no Looper.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
            final Transaction.OnError onError) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final Looper looper = Looper.myLooper();
        // Without a Looper the callbacks run on the background thread here, while Realm throws
        // IllegalStateException when callbacks are given on a thread without a Looper.
        final Handler handler = looper != null ? new Handler(looper) : null;
        final MemoryStore store = this.store;
        asyncExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                try {
                    new Realm(store).executeTransaction(transaction);
                } catch (Throwable e) {
                    failure = e;
                }
                final Throwable error = failure;
                if (error == null && onSuccess == null) {
                    return;
                }
                if (error != null && onError == null) {
                    Log.e(TAG, "Async transaction failed", error);
                    return;
                }
                Runnable callback = new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            onSuccess.onSuccess();
                        } else {
                            onError.onError(error);
                        }
                    }
                };
                if (handler != null) {
                    handler.post(callback);
                } else {
                    callback.run();
                }
            }
        });
    }

    private static synchronized ExecutorService asyncExecutor() {
        if (asyncExecutor == null) {
            asyncExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "RealmAsyncTransaction");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return asyncExecutor;
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
