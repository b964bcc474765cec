/*
 * Stand-in for the host program's class com.mathworks.jmi.Support: AWT is used when the JVM has a
 * display.
 */
package com.mathworks.jmi;

import java.awt.GraphicsEnvironment;

public class Support {
    public static boolean useAWT() {
        return !GraphicsEnvironment.isHeadless();
    }
}
