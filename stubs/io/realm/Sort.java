// Stand-in for Realm Java (written for this project, not Realm's code): sort order of a RealmQuery.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
