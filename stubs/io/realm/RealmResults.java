// Stand-in for Realm Java (native librealm-jni.so, can't load here): the live, read-only result of
// a RealmQuery. It holds its query and runs it again whenever the store has changed since the last
// read, so it follows later writes the way Realm's auto-updating results do. Its elements are the
// stored instances.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;

    private List<E> rows;
    private long rowsVersion = -1;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** A query over the current elements of these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(query.store(), query.type(), new RealmQuery.Source<E>() {
            @Override
            public List<E> rows() {
                return snapshot();
            }
        });
    }

    private List<E> snapshot() {
        return new ArrayList<>(rows());
    }

    /**
     * Re-evaluates on the next read after any store change, from any thread; real Realm results
     * are thread-confined and throw IllegalStateException when read on another thread.
     */
    private List<E> rows() {
        MemoryStore store = query.store();
        store.lock.lock();
        try {
            long version = store.version();
            if (rows == null || version != rowsVersion) {
                rows = query.evaluate(sortField, sortOrder);
                rowsVersion = version;
            }
            return rows;
        } finally {
            store.lock.unlock();
        }
    }
}
