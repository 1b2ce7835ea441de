// Stand-in for Realm Java (native librealm-jni.so, can't load here): the list type of model fields.
// Made with new it is a plain list. The lists of stored objects are managed: changing them needs a
// write transaction, and an element added to one is stored (upserted by its primary key, like
// Realm.copyToRealmOrUpdate), so the list holds the stored instance.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {

    final List<E> items = new ArrayList<>();

    /** The store whose object owns this list, or null for a plain list. */
    MemoryStore store;

    /** Element class of a managed list (from the field's type), for where(). */
    private final Class<?> elementClass;

    public RealmList() {
        this.elementClass = null;
    }

    RealmList(MemoryStore store, Class<?> elementClass) {
        this.store = store;
        this.elementClass = elementClass;
    }

    @Override
    public E get(int location) {
        MemoryStore s = store;
        if (s == null) {
            return items.get(location);
        }
        s.lock.lock();
        try {
            return items.get(location);
        } finally {
            s.lock.unlock();
        }
    }

    @Override
    public int size() {
        MemoryStore s = store;
        if (s == null) {
            return items.size();
        }
        s.lock.lock();
        try {
            return items.size();
        } finally {
            s.lock.unlock();
        }
    }

    @Override
    public void add(int location, E object) {
        MemoryStore s = store;
        if (s == null) {
            items.add(location, object);
            modCount++;
            return;
        }
        s.checkInTransaction();
        items.add(location, resolve(s, object));
        modCount++;
        s.changed();
    }

    @Override
    public E set(int location, E object) {
        MemoryStore s = store;
        if (s == null) {
            return items.set(location, object);
        }
        s.checkInTransaction();
        E old = items.set(location, resolve(s, object));
        s.changed();
        return old;
    }

    @Override
    public E remove(int location) {
        MemoryStore s = store;
        if (s == null) {
            modCount++;
            return items.remove(location);
        }
        s.checkInTransaction();
        E old = items.remove(location);
        modCount++;
        s.changed();
        return old;
    }

    /**
     * A query over the elements of this list. Only for lists of stored objects, as in Realm.
     */
    @SuppressWarnings("unchecked")
    public RealmQuery<E> where() {
        final MemoryStore s = store;
        if (s == null) {
            throw new IllegalStateException("This method is only available in managed mode.");
        }
        return new RealmQuery<>(s, (Class<E>) elementClass, new RealmQuery.Source<E>() {
            @Override
            public List<E> rows() {
                s.lock.lock();
                try {
                    return new ArrayList<>(items);
                } finally {
                    s.lock.unlock();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private E resolve(MemoryStore s, E object) {
        return (E) s.resolveElement(object, new IdentityHashMap<Object, Object>());
    }
}
