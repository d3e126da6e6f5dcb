// Stand-in for Realm Java (written for this project, not Realm's code): a query on one entity class.
// Filters are ANDed. A field path may go through links with dots ("product.id"); through a list it
// matches when any element matches.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.*;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private Predicate<Object> where = o -> true;
    private Comparator<Object> order;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * A value whose type does not fit the field is compared as it is rather than rejected; Realm
     * throws IllegalArgumentException for such a query.
     */
    public RealmQuery<E> equalTo(String field, String value) { return filter(field, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String field, Boolean value) { return filter(field, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String field, Integer value) { return filter(field, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String field, Long value) { return filter(field, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String field, Double value) { return filter(field, v -> same(v, value)); }
    public RealmQuery<E> equalTo(String field, Float value) { return filter(field, v -> same(v, value)); }
    public RealmQuery<E> notEqualTo(String field, String value) { return filter(field, v -> !same(v, value)); }
    public RealmQuery<E> notEqualTo(String field, Boolean value) { return filter(field, v -> !same(v, value)); }
    public RealmQuery<E> notEqualTo(String field, Integer value) { return filter(field, v -> !same(v, value)); }
    public RealmQuery<E> notEqualTo(String field, Long value) { return filter(field, v -> !same(v, value)); }
    public RealmQuery<E> in(String field, String[] values) { return filter(field, v -> Arrays.asList(values).contains(v)); }
    public RealmQuery<E> greaterThan(String field, long value) { return filter(field, v -> v != null && compare(v, value) > 0); }
    public RealmQuery<E> greaterThan(String field, int value) { return filter(field, v -> v != null && compare(v, value) > 0); }
    public RealmQuery<E> greaterThan(String field, Date value) { return filter(field, v -> v != null && compare(v, value) > 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) { return filter(field, v -> v != null && compare(v, value) >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) { return filter(field, v -> v != null && compare(v, value) >= 0); }
    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) { return filter(field, v -> v != null && compare(v, value) >= 0); }
    public RealmQuery<E> lessThan(String field, long value) { return filter(field, v -> v != null && compare(v, value) < 0); }
    public RealmQuery<E> lessThan(String field, int value) { return filter(field, v -> v != null && compare(v, value) < 0); }
    public RealmQuery<E> lessThan(String field, Date value) { return filter(field, v -> v != null && compare(v, value) < 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, long value) { return filter(field, v -> v != null && compare(v, value) <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, int value) { return filter(field, v -> v != null && compare(v, value) <= 0); }
    public RealmQuery<E> lessThanOrEqualTo(String field, Date value) { return filter(field, v -> v != null && compare(v, value) <= 0); }
    public RealmQuery<E> isNull(String field) { return filter(field, v -> v == null); }
    public RealmQuery<E> isNotNull(String field) { return filter(field, v -> v != null); }

    /** Case-sensitive substring match on a String field. */
    public RealmQuery<E> contains(String field, String value) { return filter(field, v -> v instanceof String && ((String) v).contains(value)); }

    public RealmQuery<E> sort(String field) { return sort(field, Sort.ASCENDING); }

    /** Several sort() calls: the first is the main key. Nulls come first in ascending order. */
    public RealmQuery<E> sort(String field, Sort sortOrder) {
        String[] path = checkPath(field);
        Comparator<Object> c = Comparator.comparing(o -> first(o, path), Comparator.nullsFirst(RealmQuery::compare));
        c = sortOrder == Sort.ASCENDING ? c : c.reversed();
        order = order == null ? c : order.thenComparing(c);
        return this;
    }

    /**
     * Any count is taken: a negative one means no limit and 0 gives no rows, while Realm throws
     * IllegalArgumentException for a count below 1.
     */
    public RealmQuery<E> limit(long count) {
        limit = count;
        return this;
    }

    public long count() { return run().size(); }

    public RealmResults<E> findAll() { return new RealmResults<>(realm, copy(), false); }

    /** Empty and not loaded; it loads on the next main-looper pass and then calls its listeners. */
    public RealmResults<E> findAllAsync() { return new RealmResults<>(realm, copy(), true); }

    public E findFirst() {
        List<E> all = run();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * A copy of the first match, kept in step with it on the main thread (it equals the stored
     * object); isValid() is false when nothing matched. Its listeners get (object, null) on the
     * next main-looper pass, then a call on each change of its fields.
     */
    public E findFirstAsync() {
        // When a match exists the copy is bound at once, so its fields can be read before the
        // first load; Realm's findFirstAsync object holds no data until it loads.
        E copy = InMemoryStore.newInstance(clazz);
        RealmObject v = (RealmObject) copy;
        v.view = true;
        E found = findFirst();
        if (found != null) v.bind((RealmObject) found);
        InMemoryStore.addView(v);
        v.scheduleFirstLoad(copy());
        return copy;
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        realm.checkOpen();
        List<E> out = new ArrayList<>();
        for (RealmObject o : InMemoryStore.table(clazz)) if (where.test(o)) out.add((E) o);
        if (order != null) out.sort(order);
        return limit >= 0 && out.size() > limit ? new ArrayList<>(out.subList(0, (int) limit)) : out;
    }

    private RealmQuery<E> filter(String field, Predicate<Object> test) {
        String[] path = checkPath(field);
        where = where.and(o -> values(o, path, 0, new ArrayList<>()).stream().anyMatch(test));
        return this;
    }

    /** The values at the end of the path; through a list, one per element. */
    private static List<Object> values(Object o, String[] path, int i, List<Object> out) {
        if (o instanceof List) for (Object e : (List<?>) o) values(e, path, i, out);
        else if (i == path.length || o == null) out.add(o);
        else values(InMemoryStore.get(InMemoryStore.field(o.getClass(), path[i]), o), path, i + 1, out);
        return out;
    }

    private static Object first(Object o, String[] path) {
        List<Object> vs = values(o, path, 0, new ArrayList<>());
        return vs.isEmpty() ? null : vs.get(0);
    }

    /** Throws for a field that the class (or a linked class) does not declare, as Realm does. */
    private String[] checkPath(String field) {
        String[] path = field.split("\\.");
        Class<?> c = clazz;
        for (String name : path) {
            Field f = c == null ? null : InMemoryStore.field(c, name);
            if (f == null) throw new IllegalArgumentException("Invalid query: field '" + field + "' not found in class '" + clazz.getSimpleName() + "'.");
            Type t = List.class.isAssignableFrom(f.getType()) && f.getGenericType() instanceof ParameterizedType
                    ? ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : f.getType();
            c = t instanceof Class && RealmObject.class.isAssignableFrom((Class<?>) t) ? (Class<?>) t : null;
        }
        return path;
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> q = new RealmQuery<>(realm, clazz);
        q.where = where;
        q.order = order;
        q.limit = limit;
        return q;
    }

    /** Equality where numbers compare by value whatever their boxed type. */
    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (!(a instanceof Number && b instanceof Number)) return ((Comparable) a).compareTo(b);
        boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
        return whole ? Long.compare(((Number) a).longValue(), ((Number) b).longValue())
                : Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
}
