// Stand-in for Realm Java (written for this project, not Realm's code). Passed to results listeners;
// it carries no detail, the listener reads the results themselves.
package io.realm;

/**
 * Realm's version also has getInsertions(), getDeletions(), getChanges() and getState().
 */
public interface OrderedCollectionChangeSet {
}
