/*
 * Stand-in for the host program's class com.mathworks.jmi.MatlabEvent: an event of the host, such
 * as type 1 when the host exits.
 */
package com.mathworks.jmi;

public class MatlabEvent {
    private final int type;

    public MatlabEvent(int type) {
        this.type = type;
    }

    public int getEventType() {
        return type;
    }
}
