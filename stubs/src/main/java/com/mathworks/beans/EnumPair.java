/*
 * Stand-in for the host program's class com.mathworks.beans.EnumPair: one tag of an enumerated
 * property and the value that stands for it.
 */
package com.mathworks.beans;

public class EnumPair {
    private final String name;
    private final Object value;

    public EnumPair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
