/*
 * Stand-in for the host program's class com.mathworks.jmi.MatlabMCR: hands work and function calls
 * on to the stand-in Matlab, whose one thread runs the host's queue.
 */
package com.mathworks.jmi;

public class MatlabMCR {
    public void whenMatlabReady(Runnable work) {
        Matlab.whenMatlabReady(work);
    }

    public void interrupt() {
        Matlab.thread.interrupt();
    }

    public static Object mtFevalConsoleOutput(String name, Object[] args, int nargout) throws Exception {
        return Matlab.mtFeval(name, args, nargout);
    }
}
