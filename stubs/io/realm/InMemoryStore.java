// Stand-in for Realm Java (written for this project, not Realm's code): the one process-wide in-memory
// database behind every Realm handle. Stored objects are the managed instances themselves; fields are
// read and written by reflection on the declared fields of the entity's class hierarchy.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One in-memory table per class, shared by every handle and thread, whose entries are the managed
 * objects themselves; Realm Java instead keeps objects in its native database and hands out
 * proxies per thread.
 */
final class InMemoryStore {
    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();
    private static final Set<Object> listened = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final List<WeakReference<RealmObject>> views = new ArrayList<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static int depth;
    private static Map<RealmObject, Object[]> undo;
    private static volatile long version, mainVersion;
    private static volatile int generation;
    private static boolean passPosted;
    private static Object application;

    /** Realm.init: a new application (process) starts with an empty database and no listeners. */
    static synchronized void reset(Object app) {
        // A different application object clears every table and listener, while Realm.init in the
        // library keeps what was stored on disk across launches.
        if (app == application) return;
        application = app;
        generation++;
        tables.clear();
        listened.clear();
        views.clear();
        passPosted = false;
    }

    static List<Field> fields(Class<?> c) {
        return fieldCache.computeIfAbsent(c, k -> {
            List<Field> out = new ArrayList<>();
            for (Class<?> x = k; x != RealmObject.class && x != Object.class; x = x.getSuperclass()) {
                for (Field f : x.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    out.add(f);
                }
            }
            return out;
        });
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) if (f.getName().equals(name)) return f;
        return null;
    }

    static Object get(Field f, Object o) {
        try { return f.get(o); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    static void set(Field f, Object o, Object v) {
        try { f.set(o, v); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }

    static <E> E newInstance(Class<E> c) {
        try {
            java.lang.reflect.Constructor<E> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(c.getName() + " needs a constructor without arguments", e);
        }
    }

    /** Field values in declaration order. */
    static Object[] values(RealmObject o) {
        List<Field> fs = fields(o.getClass());
        Object[] out = new Object[fs.size()];
        for (int i = 0; i < out.length; i++) out[i] = get(fs.get(i), o);
        return out;
    }

    static synchronized List<RealmObject> table(Class<?> c) {
        return new ArrayList<>(tables.getOrDefault(c, Collections.emptyList()));
    }

    private static synchronized List<RealmObject> all() {
        List<RealmObject> out = new ArrayList<>();
        for (List<RealmObject> t : tables.values()) out.addAll(t);
        return out;
    }

    private static synchronized void store(RealmObject o, boolean add) {
        if (add) tables.computeIfAbsent(o.getClass(), k -> new ArrayList<>()).add(o);
        else tables.getOrDefault(o.getClass(), new ArrayList<>()).removeIf(x -> x == o);
        o.managed = true;
        o.deleted = !add;
        changed();
    }

    static void remove(RealmObject o) {
        requireWrite();
        store(o, false);
    }

    /** Stores a copy of an unmanaged object, or updates the stored object of its class with the same "id". */
    static RealmObject upsert(RealmObject obj, Map<Object, Object> seen) {
        requireWrite();
        if (seen.containsKey(obj)) return (RealmObject) seen.get(obj);
        Class<?> c = obj.getClass();
        // Matches on a field named "id", not on @PrimaryKey, and simply adds a new object when
        // there is no such field; the library's copyToRealmOrUpdate uses the @PrimaryKey field and
        // throws for a class without one.
        Field idField = field(c, "id");
        RealmObject target = null;
        for (RealmObject o : idField == null ? Collections.<RealmObject>emptyList() : table(c)) {
            if (RealmQuery.same(get(idField, o), get(idField, obj))) target = o;
        }
        boolean isNew = target == null;
        if (isNew) target = newInstance(obj.getClass());
        seen.put(obj, target);
        for (Field f : fields(c)) set(f, target, toManaged(get(f, obj), seen));
        if (isNew) store(target, true);
        return target;
    }

    private static Object toManaged(Object v, Map<Object, Object> seen) {
        if (v instanceof RealmObject) return link((RealmObject) v, seen);
        if (!(v instanceof List)) return v;
        RealmList<Object> out = new RealmList<>();
        for (Object e : (List<?>) v) {
            Object m = toManaged(e, seen);
            if (m != null || !(e instanceof RealmObject)) out.add(m);
        }
        return out;
    }

    /** What a stored link to o becomes: the stored object, null if it was deleted, or a new stored copy. */
    private static RealmObject link(RealmObject o, Map<Object, Object> seen) {
        RealmObject c = o.canonical();
        if (c.managed) return c.deleted ? null : c;
        return c.view ? null : upsert(c, seen);
    }

    /** copyFromRealm: a detached deep copy. */
    static Object detach(Object v, Map<Object, Object> seen) {
        if (seen.containsKey(v)) return seen.get(v);
        if (v instanceof RealmObject) {
            RealmObject copy = newInstance(((RealmObject) v).getClass());
            seen.put(v, copy);
            for (Field f : fields(v.getClass())) set(f, copy, detach(get(f, v), seen));
            return copy;
        }
        if (!(v instanceof List)) return v;
        RealmList<Object> out = new RealmList<>();
        for (Object e : (List<?>) v) out.add(detach(e, seen));
        return out;
    }

    static void begin() {
        writeLock.lock();
        // Nested transactions on one thread only raise depth and commit with the outermost end(),
        // whereas the library throws IllegalStateException on a nested beginTransaction.
        if (depth++ > 0) return;
        undo = new LinkedHashMap<>(); // managed objects compare by identity
        for (RealmObject o : all()) {
            Object[] vs = values(o);
            for (int i = 0; i < vs.length; i++) if (vs[i] instanceof List) vs[i] = new RealmList<>(((List<?>) vs[i]).toArray());
            undo.put(o, vs);
        }
    }

    /** Commits, or when the block failed puts the stored objects back as they were at begin(). */
    static void end(boolean ok) {
        try {
            if (depth > 1) return;
            if (ok) {
                if (onMain()) for (RealmObject v : liveViews()) v.writeBack();
                settle();
            } else {
                for (RealmObject o : all()) store(o, false);
                for (Map.Entry<RealmObject, Object[]> e : undo.entrySet()) {
                    List<Field> fs = fields(e.getKey().getClass());
                    for (int i = 0; i < fs.size(); i++) set(fs.get(i), e.getKey(), e.getValue()[i]);
                    store(e.getKey(), true);
                }
            }
            undo = null;
            changed();
            if (onMain()) for (RealmObject v : liveViews()) v.syncFromSource();
            schedulePass();
        } finally {
            depth--;
            writeLock.unlock();
        }
    }

    static void requireWrite() {
        if (!writeLock.isHeldByCurrentThread() || depth == 0) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** At commit, links of stored objects: unmanaged objects get stored, deleted ones are dropped. */
    @SuppressWarnings("unchecked")
    private static void settle() {
        // Unmanaged objects set on stored fields are copied in only at commit, whereas the library
        // copies them in when the field is set.
        Map<Object, Object> seen = new IdentityHashMap<>();
        for (RealmObject o : all()) {
            for (Field f : fields(o.getClass())) {
                Object v = get(f, o);
                Object n = v instanceof RealmObject ? link((RealmObject) v, seen) : v;
                if (n != v) set(f, o, n);
                if (!(v instanceof List)) continue;
                for (ListIterator<Object> it = ((List<Object>) v).listIterator(); it.hasNext(); ) {
                    Object e = it.next();
                    Object m = e instanceof RealmObject ? link((RealmObject) e, seen) : e;
                    if (m == null && e != null) it.remove();
                    else if (m != e) it.set(m);
                }
            }
        }
    }

    static boolean onMain() { return Looper.myLooper() == Looper.getMainLooper(); }

    private static synchronized void changed() {
        version++;
        if (onMain()) mainVersion = version;
    }

    /** The main thread sees other threads' commits at the next notification pass or refresh(). */
    static long visibleVersion() { return onMain() ? mainVersion : version; }

    /** Runs r on the main looper, unless Realm.init started a new database meanwhile. */
    static void post(Runnable r) {
        final int gen = generation;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (gen == generation) r.run();
        });
    }

    private static synchronized void schedulePass() {
        if (passPosted) return;
        passPosted = true;
        post(() -> {
            synchronized (InMemoryStore.class) {
                passPosted = false;
            }
            deliver();
        });
    }

    /** On the main thread: brings results and objects up to date and calls the listeners of those that changed. */
    static void deliver() {
        mainVersion = version;
        for (RealmObject v : liveViews()) v.syncFromSource();
        for (Object t : listened()) {
            if (t instanceof RealmResults) ((RealmResults<?>) t).checkForChanges();
            else ((RealmObject) t).checkForChanges();
        }
    }

    private static synchronized List<Object> listened() { return new ArrayList<>(listened); }

    static synchronized void listen(Object target, boolean on) {
        if (on) listened.add(target);
        else listened.remove(target);
    }

    static synchronized void addView(RealmObject v) { views.add(new WeakReference<>(v)); }

    private static synchronized List<RealmObject> liveViews() {
        List<RealmObject> out = new ArrayList<>();
        for (WeakReference<RealmObject> w : views) out.add(w.get());
        views.removeIf(w -> w.get() == null);
        out.removeIf(Objects::isNull);
        return out;
    }

    /** A value for change detection: objects expand to their fields down to depth; lists element by element. */
    static Object snapshot(Object v, int depth) {
        List<Object> out = new ArrayList<>();
        if (v instanceof RealmObject) {
            RealmObject o = (RealmObject) v;
            out.add(o.canonical());
            if (depth > 0 && o.isValid()) for (Field f : fields(o.getClass())) out.add(snapshot(get(f, o), depth - 1));
            else out.add(o.isValid());
            return out;
        }
        if (!(v instanceof List)) return v instanceof Date ? ((Date) v).getTime() : v;
        for (Object e : (List<?>) v) out.add(snapshot(e, depth));
        return out;
    }
}
