/*
 * Stand-in for the host program's interface com.mathworks.beans.editors.ApplyPropertyEditor: the
 * property inspector calls apply when its OK is pressed.
 */
package com.mathworks.beans.editors;

public interface ApplyPropertyEditor {
    void apply();
}
