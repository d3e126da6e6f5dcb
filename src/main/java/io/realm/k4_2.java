/*
 * Declares a String getter and setter plus RealmList getters and setters of ElementEntry and
 * PartEntry.
 */
package io.realm;

import model.ElementEntry;
import model.PartEntry;

public interface k4_2 {
    public String a();
    public void g(String value);
    public RealmList<ElementEntry> j4();
    public void T1(RealmList<ElementEntry> value);
    public RealmList<PartEntry> da();
    public void ca(RealmList<PartEntry> value);
}
