/*
 * Stand-in for the host program's class com.mathworks.mwt.MWTextField.
 */
package com.mathworks.mwt;

import javax.swing.JTextField;

public class MWTextField extends JTextField {
}
