// Stand-in for Realm Java (written for this project, not Realm's code).
package io.realm;

public interface RealmObjectChangeListener<T> {
    /** changeSet is null on the first load of an object from findFirstAsync(). */
    void onChange(T t, ObjectChangeSet changeSet);
}
