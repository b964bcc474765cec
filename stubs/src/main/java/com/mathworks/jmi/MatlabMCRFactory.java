/*
 * Stand-in for the host program's class com.mathworks.jmi.MatlabMCRFactory: there is one host, so
 * one MatlabMCR.
 */
package com.mathworks.jmi;

public class MatlabMCRFactory {
    private static final MatlabMCR current = new MatlabMCR();

    public static MatlabMCR getForCurrentMCR() {
        return current;
    }
}
