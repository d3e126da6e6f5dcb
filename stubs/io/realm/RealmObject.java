// Stand-in for Realm Java (written for this project, not Realm's code): base class of the entities
// (Kotlin `open class X : RealmObject()` with `var` fields and a constructor without arguments).
package io.realm;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RealmObject {
    transient boolean managed, deleted;
    /** Made by findFirstAsync: a main-thread copy of source (null when nothing matched), kept in step with it. */
    transient boolean view;
    transient RealmObject source;
    private transient Object[] synced;
    private transient boolean pendingFirstLoad;
    private transient Map<String, Object> lastSnapshot;
    private final transient List<RealmObjectChangeListener<RealmObject>> listeners = new CopyOnWriteArrayList<>();

    /** True for unmanaged objects and stored ones not deleted; false for a findFirstAsync that found nothing. */
    public final boolean isValid() {
        return view ? source != null && !source.deleted : !deleted;
    }

    /** A handle on the shared database for a stored object; null for an unmanaged one. */
    public final Realm getRealm() {
        // Each call makes a new handle; Realm returns the instance the object belongs to.
        return canonical().managed ? Realm.getDefaultInstance() : null;
    }

    /** Called on the main looper when a field of this object changed, with the names of the changed fields. */
    @SuppressWarnings("unchecked")
    public final <E extends RealmObject> void addChangeListener(RealmObjectChangeListener<E> listener) {
        // Unmanaged objects are accepted here; Realm throws IllegalArgumentException for them.
        if (lastSnapshot == null && !pendingFirstLoad && isValid()) lastSnapshot = fieldSnapshot();
        listeners.add((RealmObjectChangeListener<RealmObject>) (RealmObjectChangeListener<?>) listener);
        InMemoryStore.listen(this, true);
    }

    public final void removeAllChangeListeners() {
        listeners.clear();
        InMemoryStore.listen(this, false);
    }

    /** Inside a write transaction. */
    public final void deleteFromRealm() {
        RealmObject c = canonical();
        if (!c.managed || c.deleted) throw new IllegalStateException("This object is not stored in the Realm.");
        InMemoryStore.remove(c);
    }

    /** A findFirstAsync copy equals the stored object it shows; otherwise identity. */
    @Override
    public boolean equals(Object other) {
        return other instanceof RealmObject && ((RealmObject) other).canonical() == canonical();
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(canonical());
    }

    RealmObject canonical() {
        return view && source != null ? source : this;
    }

    void bind(RealmObject stored) {
        source = stored.canonical();
        syncFromSource();
    }

    void syncFromSource() {
        if (source == null) return;
        synced = InMemoryStore.values(source);
        List<Field> fs = InMemoryStore.fields(getClass());
        for (int i = 0; i < synced.length; i++) InMemoryStore.set(fs.get(i), this, synced[i]);
    }

    /** At a main-thread commit: the fields set on this copy go to the stored object. */
    void writeBack() {
        if (source == null || source.deleted || synced == null) return;
        Object[] now = InMemoryStore.values(this);
        List<Field> fs = InMemoryStore.fields(getClass());
        for (int i = 0; i < now.length; i++) if (!Objects.equals(now[i], synced[i])) InMemoryStore.set(fs.get(i), source, now[i]);
    }

    /** findFirstAsync: on the next main-looper pass, binds (if still unbound) and calls listeners with (this, null). */
    void scheduleFirstLoad(RealmQuery<?> query) {
        pendingFirstLoad = true;
        InMemoryStore.post(() -> {
            Object found = source == null ? query.findFirst() : null;
            if (found != null) bind((RealmObject) found);
            pendingFirstLoad = false;
            lastSnapshot = isValid() ? fieldSnapshot() : null;
            for (RealmObjectChangeListener<RealmObject> l : listeners) l.onChange(this, null);
        });
    }

    void checkForChanges() {
        if (pendingFirstLoad) return;
        Map<String, Object> now = isValid() ? fieldSnapshot() : null;
        Map<String, Object> before = lastSnapshot;
        lastSnapshot = now;
        if (before == null) return;
        List<String> changed = new ArrayList<>();
        if (now != null) for (String k : now.keySet()) if (!Objects.equals(now.get(k), before.get(k))) changed.add(k);
        if (now != null && changed.isEmpty()) return;
        ObjectChangeSet changes = changed::contains;
        for (RealmObjectChangeListener<RealmObject> l : listeners) l.onChange(this, changes);
    }

    private Map<String, Object> fieldSnapshot() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Field f : InMemoryStore.fields(getClass())) out.put(f.getName(), InMemoryStore.snapshot(InMemoryStore.get(f, canonical()), 1));
        return out;
    }
}
