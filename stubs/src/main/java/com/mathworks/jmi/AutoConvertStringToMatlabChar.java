/*
 * Stand-in for the host program's marker interface com.mathworks.jmi.AutoConvertStringToMatlabChar.
 */
package com.mathworks.jmi;

public interface AutoConvertStringToMatlabChar {
}
