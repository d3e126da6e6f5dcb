// Stand-in for Realm Java (written for this project, not Realm's code): which fields of an object
// changed. After a deletion the object reports isValid() == false and no field is changed.
package io.realm;

/**
 * Realm's ObjectChangeSet also has isDeleted() and getChangedFields().
 */
public interface ObjectChangeSet {
    boolean isFieldChanged(String fieldName);
}
