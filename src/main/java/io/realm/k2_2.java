/*
 * Declares getters and setters over int, boolean and Integer; K9, g4, r4 and f5 return boxed
 * Integer, which admits null, unlike D8.
 */
package io.realm;

public interface k2_2 {
    public int D8();
    public void N4(int value);
    public Integer K9();
    public void K7(Integer value);
    public Integer g4();
    public void E1(Integer value);
    public boolean W();
    public void i0(boolean value);
    public Integer r4();
    public void C6(Integer value);
    public Integer f5();
    public void F5(Integer value);
}
