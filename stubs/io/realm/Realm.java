// Stand-in for Realm Java (written for this project, not Realm's code). Realm's native library does
// not load on the JVM, so every Realm handle works on one process-wide in-memory database
// (InMemoryStore). Listeners are called on the main looper.
package io.realm;

import android.content.Context;
import java.io.Closeable;
import java.util.*;

public class Realm implements Closeable {
    private volatile boolean closed;

    private Realm() { }

    /**
     * The first call of each Application instance (each process, each Robolectric test) starts the
     * database empty and drops all listeners: an in-memory Realm lives as long as its process.
     */
    public static void init(Context context) { InMemoryStore.reset(context.getApplicationContext()); }

    /** A new handle on the shared database; each handle is closed on its own. */
    public static Realm getDefaultInstance() { return new Realm(); }

    /**
     * Every getDefaultInstance() call makes a new handle, and close() only marks this one; Realm
     * returns one cached, reference-counted instance per thread.
     */
    @Override
    public void close() { closed = true; }

    public boolean isClosed() { return closed; }

    /** On the main thread: shows other threads' commits now and calls the listeners whose data changed. */
    public void refresh() {
        checkOpen();
        if (InMemoryStore.onMain()) InMemoryStore.deliver();
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the block as one write; if it throws, every stored object is put back and the error rethrown. */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        InMemoryStore.begin();
        boolean ok = false;
        try {
            transaction.execute(this);
            ok = true;
        } finally {
            InMemoryStore.end(ok);
        }
    }

    /** Posts the block to the main looper; a failure is rethrown there. */
    public void executeTransactionAsync(Transaction transaction) { executeTransactionAsync(transaction, null, null); }

    /** Posts the block to the main looper with its own handle; onSuccess or onError is posted after it. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        checkOpen();
        // The block runs later on the main looper rather than on a background thread, and nothing
        // is returned, where Realm returns a RealmAsyncTask.
        InMemoryStore.post(() -> {
            Throwable error = null;
            try (Realm background = getDefaultInstance()) {
                background.executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                error = e;
            }
            final Throwable failure = error;
            InMemoryStore.post(() -> {
                if (failure == null && onSuccess != null) onSuccess.onSuccess();
                else if (failure != null && onError != null) onError.onError(failure);
                else if (failure != null) throw new RuntimeException("Async transaction failed", failure);
            });
        });
    }

    /** Stores a copy of the object (and of the unmanaged objects it links), or updates the stored object with the same "id" field. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        InMemoryStore.requireWrite();
        RealmObject c = object.canonical();
        return (E) (c.managed ? c : InMemoryStore.upsert(c, new IdentityHashMap<>()));
    }

    public void insertOrUpdate(RealmObject object) { copyToRealmOrUpdate(object); }

    public void insertOrUpdate(Collection<? extends RealmObject> objects) { for (RealmObject o : objects) copyToRealmOrUpdate(o); }

    /** Deletes every stored object of the class; inside a write transaction. */
    public void delete(Class<? extends RealmObject> clazz) {
        checkOpen();
        InMemoryStore.requireWrite();
        for (RealmObject o : InMemoryStore.table(clazz)) InMemoryStore.remove(o);
    }

    /** A detached deep copy: changing it does not touch the database. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        // An unmanaged object is copied too; Realm throws IllegalArgumentException for one.
        checkOpen();
        return (E) InMemoryStore.detach(object.canonical(), new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        Map<Object, Object> seen = new IdentityHashMap<>();
        List<E> out = new ArrayList<>();
        for (E o : objects) out.add((E) InMemoryStore.detach(o.canonical(), seen));
        return out;
    }

    /**
     * Only the closed flag is checked; Realm also throws when a handle is used on a thread other
     * than the one that opened it.
     */
    void checkOpen() { if (closed) throw new IllegalStateException("This Realm instance has already been closed, making it unusable."); }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess { void onSuccess(); }

        interface OnError { void onError(Throwable error); }
    }
}
