// Stand-in for Realm Java (native librealm-jni.so, can't load here): a query over the stored
// objects of one model class, over a RealmResults or over a managed RealmList. Conditions are
// checked when added (unknown field names and wrong value types throw IllegalArgumentException, as
// in Realm) and run by findFirst / findAll / findAllSorted. Whole-number values match int and long
// fields alike.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E> {

    /** Where a query's candidate rows come from, read each time the query runs. */
    interface Source<E> {
        List<E> rows();
    }

    private final MemoryStore store;
    private final Class<E> clazz;
    private final Source<E> source;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(MemoryStore store, Class<E> clazz, Source<E> source) {
        this.store = store;
        this.clazz = clazz;
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addEqualTo(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addEqualTo(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addEqualTo(fieldName, value);
    }

    /** The first matching object (the stored instance), or null. */
    public E findFirst() {
        List<E> rows = evaluate(null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(copy(), null, null);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Non-null 'sortOrder' required.");
        }
        checkSortable(MemoryStore.field(clazz, fieldName));
        return new RealmResults<>(copy(), fieldName, sortOrder);
    }

    // ---------------------------------------------------------------- package-private

    MemoryStore store() {
        return store;
    }

    Class<E> type() {
        return clazz;
    }

    /** Runs the query now: matching rows in source order, then sorted if a field is given. */
    List<E> evaluate(String sortField, Sort sortOrder) {
        store.lock.lock();
        try {
            List<E> out = new ArrayList<>();
            for (E row : source.rows()) {
                if (matches(row)) {
                    out.add(row);
                }
            }
            if (sortField != null) {
                final Field f = MemoryStore.field(clazz, sortField);
                final int sign = sortOrder == Sort.DESCENDING ? -1 : 1;
                // Stable, so equal values keep their source order.
                Collections.sort(out, new Comparator<E>() {
                    @Override
                    public int compare(E a, E b) {
                        return sign * compareValues(MemoryStore.read(f, a), MemoryStore.read(f, b));
                    }
                });
            }
            return out;
        } finally {
            store.lock.unlock();
        }
    }

    // ---------------------------------------------------------------- private

    private RealmQuery<E> copy() {
        RealmQuery<E> q = new RealmQuery<>(store, clazz, source);
        q.conditions.addAll(conditions);
        return q;
    }

    private boolean matches(E row) {
        for (Condition c : conditions) {
            if (!c.matches(MemoryStore.read(c.field, row))) {
                return false;
            }
        }
        return true;
    }

    private RealmQuery<E> addEqualTo(String fieldName, Object value) {
        // A dotted field name throws here, while Realm follows it through linked objects.
        Field f = MemoryStore.field(clazz, fieldName);
        Class<?> type = f.getType();
        if (value == null) {
            // Only primitive fields reject null here, while Realm also rejects null for fields
            // marked @Required.
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("Field '" + fieldName + "' is not nullable.");
            }
        } else if (isWholeNumber(type) ? !(value instanceof Integer || value instanceof Long)
                : !box(type).isInstance(value)) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + value.getClass().getSimpleName() + ", expected " + type.getSimpleName() + ".");
        }
        conditions.add(new Condition(f, value));
        return this;
    }

    private static void checkSortable(Field f) {
        Class<?> t = box(f.getType());
        if (!Comparable.class.isAssignableFrom(t)) {
            throw new IllegalArgumentException("Field '" + f.getName() + "' cannot be sorted on.");
        }
    }

    /** Nulls first, whole numbers by value, everything else by its own order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number
                && isWholeNumber(a.getClass()) && isWholeNumber(b.getClass())) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return x < y ? -1 : (x == y ? 0 : 1);
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean isWholeNumber(Class<?> t) {
        return t == long.class || t == int.class || t == short.class || t == byte.class
                || t == Long.class || t == Integer.class || t == Short.class || t == Byte.class;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == long.class) return Long.class;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }

    private static final class Condition {
        final Field field;
        final Object value;

        Condition(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        boolean matches(Object actual) {
            if (value == null || actual == null) {
                return value == actual;
            }
            if (value instanceof Number && isWholeNumber(actual.getClass())) {
                return ((Number) value).longValue() == ((Number) actual).longValue();
            }
            return value.equals(actual);
        }
    }
}
