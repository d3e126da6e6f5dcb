// Stand-in for Realm Java (written for this project, not Realm's code): the list type of entity fields.
// A plain ArrayList; the store copies it when an object is stored or detached.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Realm's RealmList extends AbstractList, not ArrayList.
 */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
