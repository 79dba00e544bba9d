/*
 * Pairs a name with an integer count, as stored in UserSession counters.
 */
package com.pelvilio.base.structs;

public class NamedCount {
    public String name;
    public int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }
}
