/*
 * Stand-in for the host program's marker interface com.mathworks.jmi.MatlabErrorException.
 */
package com.mathworks.jmi;

public interface MatlabErrorException {
}
