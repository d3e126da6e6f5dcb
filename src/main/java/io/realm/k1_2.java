/*
 * Declares two String getters and two String setters, nothing else.
 */
package io.realm;

public interface k1_2 {
    public String H();
    public void E(String value);
    public String M3();
    public void a8(String value);
}
