// Stand-in for Realm Java (written for this project, not Realm's code): the live result of a query.
// On the main thread it follows its own thread's commits at once and other threads' commits on the
// next notification pass (or refresh()); on other threads it follows every commit.
package io.realm;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {
    private static final OrderedCollectionChangeSet CHANGES = new OrderedCollectionChangeSet() { };
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> items = Collections.emptyList();
    private long seenVersion = -1;
    private boolean loaded;
    private Object lastSnapshot;

    RealmResults(Realm realm, RealmQuery<E> query, boolean async) {
        this.realm = realm;
        this.query = query;
        loaded = !async;
        if (async) InMemoryStore.post(this::load);
    }

    @Override
    public E get(int index) { return current().get(index); }

    @Override
    public int size() { return current().size(); }

    public boolean isLoaded() { return loaded; }

    /** False once the Realm handle that made these results is closed. */
    public boolean isValid() { return !realm.isClosed(); }

    /** Called when the results' content (members, order or their fields) changed after a commit. */
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (lastSnapshot == null && loaded) lastSnapshot = snapshot();
        listeners.add(listener);
        InMemoryStore.listen(this, true);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        InMemoryStore.listen(this, false);
    }

    /** Deletes every object of these results; inside a write transaction. */
    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(current());
        for (E e : all) ((RealmObject) e).deleteFromRealm();
        return !all.isEmpty();
    }

    /**
     * After the handle is closed, a read throws only when a commit has happened since the last
     * read (through run()); otherwise the cached items come back. Realm throws on any access to
     * results of a closed Realm.
     */
    private List<E> current() {
        long v = InMemoryStore.visibleVersion();
        if (loaded && v != seenVersion) {
            seenVersion = v;
            items = query.run();
        }
        return items;
    }

    private Object snapshot() { return InMemoryStore.snapshot(new ArrayList<Object>(current()), 2); }

    private void load() {
        if (realm.isClosed()) return;
        loaded = true;
        lastSnapshot = null;
        checkForChanges();
    }

    /** After a commit (on the main looper): calls the listeners if the content changed. */
    void checkForChanges() {
        if (realm.isClosed()) removeAllChangeListeners();
        if (!loaded || realm.isClosed()) return;
        Object now = snapshot();
        if (now.equals(lastSnapshot)) return;
        lastSnapshot = now;
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> l : listeners) l.onChange(this, CHANGES);
    }
}
