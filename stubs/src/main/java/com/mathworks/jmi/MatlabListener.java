/*
 * Stand-in for the host program's interface com.mathworks.jmi.MatlabListener.
 */
package com.mathworks.jmi;

public interface MatlabListener {
    void matlabEvent(MatlabEvent event);
}
