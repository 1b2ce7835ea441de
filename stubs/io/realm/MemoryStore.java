// Stand-in for Realm Java (native librealm-jni.so, can't load here): the in-memory database behind
// the stand-in Realm. One instance per process (see Realm.init). Objects of each model class are
// kept in insertion order, keyed by their @PrimaryKey field (found by reflection). One lock guards
// everything: a write transaction holds it from begin to commit, and reads take it briefly, so a
// reader never sees half a transaction. A transaction that fails is rolled back to the state it
// started from.
package io.realm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

final class MemoryStore {

    /** Key of an object whose primary key field holds null. */
    private static final Object NULL_KEY = new Object();

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> FIELDS_BY_NAME = new ConcurrentHashMap<>();
    /** Class -> its @PrimaryKey Field, or NO_KEY (the map takes no null). */
    private static final Map<Class<?>, Object> PRIMARY_KEYS = new ConcurrentHashMap<>();
    private static final Object NO_KEY = new Object();

    final ReentrantLock lock = new ReentrantLock();

    /** Per model class: key -> stored object. Classes without a primary key get a fresh key each. */
    private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();

    /** Changes with every write, so RealmResults know when to run their query again. */
    private long version;

    /** The thread inside a write transaction, or null. */
    private Thread writer;

    /** State at the start of the running transaction, restored if it fails. */
    private Snapshot snapshot;

    // ---------------------------------------------------------------- transactions

    void begin() {
        lock.lock();
        if (writer == Thread.currentThread()) {
            lock.unlock();
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        writer = Thread.currentThread();
        snapshot = new Snapshot();
    }

    void commit() {
        snapshot = null;
        writer = null;
        version++;
        lock.unlock();
    }

    void cancel() {
        snapshot.restore();
        snapshot = null;
        writer = null;
        version++;
        lock.unlock();
    }

    /**
     * Only RealmList and Realm.copyToRealmOrUpdate call this check, so assigning a field of a
     * managed object outside a transaction goes through unchecked here, while Realm throws
     * IllegalStateException for it.
     */
    void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Called (with the lock held) after any change inside a transaction. */
    void changed() {
        version++;
    }

    long version() {
        lock.lock();
        try {
            return version;
        } finally {
            lock.unlock();
        }
    }

    // ---------------------------------------------------------------- reading

    /** The stored objects of a class, in insertion order (a copy). */
    @SuppressWarnings("unchecked")
    <E> List<E> rows(Class<E> clazz) {
        lock.lock();
        try {
            List<E> rows = new ArrayList<>();
            LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
            if (table != null) {
                for (RealmObject obj : table.values()) {
                    rows.add((E) obj);
                }
            }
            return rows;
        } finally {
            lock.unlock();
        }
    }

    // ---------------------------------------------------------------- writing

    /**
     * Puts a copy of an unmanaged object into the store, or, when an object with the same primary
     * key is stored already, overwrites that object's fields and returns it. Linked objects and the
     * elements of RealmList fields go the same way; a stored list is replaced by the new contents.
     * A managed object comes back as it is. Must run inside a transaction.
     *
     * @param done unmanaged object -> its stored counterpart, for objects reached twice or in a cycle
     */
    @SuppressWarnings("unchecked")
    <E> E copyOrUpdate(E object, Map<Object, Object> done) {
        RealmObject obj = (RealmObject) object;
        if (obj.realmStore == this) {
            return object;
        }
        Object seen = done.get(obj);
        if (seen != null) {
            return (E) seen;
        }
        Class<?> clazz = obj.getClass();
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        Field pk = primaryKey(clazz);
        Object key = pk == null ? new Object() : keyOf(read(pk, obj));
        RealmObject target = pk == null ? null : table.get(key);
        if (target == null) {
            target = newInstance(clazz);
            target.realmStore = this;
            table.put(key, target);
        }
        done.put(obj, target);
        for (Field f : fields(clazz)) {
            Object value = read(f, obj);
            if (value instanceof RealmObject) {
                value = copyOrUpdate(value, done);
            } else if (RealmList.class.isAssignableFrom(f.getType())) {
                value = managedList(target, f, (List<?>) value, done);
            }
            write(f, target, value);
        }
        changed();
        return (E) target;
    }

    /** The stored object's managed list for field f, its contents replaced by src's. */
    @SuppressWarnings("unchecked")
    private RealmList<Object> managedList(RealmObject target, Field f, List<?> src, Map<Object, Object> done) {
        RealmList<Object> list = (RealmList<Object>) read(f, target);
        if (list == null || list.store != this) {
            list = new RealmList<>(this, elementClass(f));
        }
        // src may be the very list being replaced, so its elements are taken first.
        List<Object> items = src == null ? new ArrayList<>() : new ArrayList<Object>(src);
        List<Object> resolved = new ArrayList<>(items.size());
        for (Object item : items) {
            resolved.add(resolveElement(item, done));
        }
        list.items.clear();
        list.items.addAll(resolved);
        return list;
    }

    /** What a managed RealmList holds for an added element: the stored object for a model object. */
    Object resolveElement(Object item, Map<Object, Object> done) {
        if (item == null) {
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
        return item instanceof RealmObject ? copyOrUpdate(item, done) : item;
    }

    // ---------------------------------------------------------------- reflection

    /** The persisted fields of a model class: its own and its superclasses' below RealmObject. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    // Fields marked @Ignore are still persisted here, while Realm leaves them out
                    // of the schema.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            fields = Collections.unmodifiableList(fields);
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    /** A persisted field by name; IllegalArgumentException if the class has none of that name. */
    static Field field(Class<?> clazz, String name) {
        Map<String, Field> byName = FIELDS_BY_NAME.get(clazz);
        if (byName == null) {
            byName = new HashMap<>();
            for (Field f : fields(clazz)) {
                byName.put(f.getName(), f);
            }
            FIELDS_BY_NAME.put(clazz, byName);
        }
        Field f = name == null ? null : byName.get(name);
        if (f == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name
                    + "' not found in class '" + clazz.getSimpleName() + "'.");
        }
        return f;
    }

    /** The @PrimaryKey field of a model class, or null. */
    static Field primaryKey(Class<?> clazz) {
        Object pk = PRIMARY_KEYS.get(clazz);
        if (pk == null) {
            pk = NO_KEY;
            for (Field f : fields(clazz)) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    pk = f;
                    break;
                }
            }
            PRIMARY_KEYS.put(clazz, pk);
        }
        return pk == NO_KEY ? null : (Field) pk;
    }

    /** Whole-number keys compare by value whatever their boxed type. */
    private static Object keyOf(Object value) {
        if (value == null) {
            return NULL_KEY;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static Class<?> elementClass(Field f) {
        Type type = f.getGenericType();
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
        }
        return Object.class;
    }

    private static RealmObject newInstance(Class<?> clazz) {
        try {
            Constructor<?> c = clazz.getDeclaredConstructor();
            c.setAccessible(true);
            return (RealmObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create a " + clazz.getName()
                    + "; model classes need a constructor without arguments.", e);
        }
    }

    static Object read(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- rollback

    /** Tables, field values of every stored object and contents of every managed list. */
    private final class Snapshot {
        private final Map<Class<?>, LinkedHashMap<Object, RealmObject>> savedTables = new HashMap<>();
        private final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
        private final Map<RealmList<?>, List<Object>> lists = new IdentityHashMap<>();

        Snapshot() {
            for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> e : tables.entrySet()) {
                savedTables.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
                List<Field> fields = fields(e.getKey());
                for (RealmObject obj : e.getValue().values()) {
                    Object[] row = new Object[fields.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = read(fields.get(i), obj);
                        if (row[i] instanceof RealmList && !lists.containsKey(row[i])) {
                            lists.put((RealmList<?>) row[i], new ArrayList<Object>(((RealmList<?>) row[i]).items));
                        }
                    }
                    values.put(obj, row);
                }
            }
        }

        void restore() {
            // Objects first stored by the failed transaction become plain objects again.
            for (LinkedHashMap<Object, RealmObject> table : tables.values()) {
                for (RealmObject obj : table.values()) {
                    if (!values.containsKey(obj)) {
                        obj.realmStore = null;
                        for (Field f : fields(obj.getClass())) {
                            Object v = read(f, obj);
                            if (v instanceof RealmList && !lists.containsKey(v)) {
                                ((RealmList<?>) v).store = null;
                            }
                        }
                    }
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            for (Map.Entry<RealmObject, Object[]> e : values.entrySet()) {
                List<Field> fields = fields(e.getKey().getClass());
                for (int i = 0; i < fields.size(); i++) {
                    write(fields.get(i), e.getKey(), e.getValue()[i]);
                }
            }
            for (Map.Entry<RealmList<?>, List<Object>> e : lists.entrySet()) {
                @SuppressWarnings("unchecked")
                List<Object> items = (List<Object>) e.getKey().items;
                items.clear();
                items.addAll(e.getValue());
            }
        }
    }
}
