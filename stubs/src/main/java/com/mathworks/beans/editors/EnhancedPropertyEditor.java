/*
 * Stand-in for the host program's interface com.mathworks.beans.editors.EnhancedPropertyEditor.
 */
package com.mathworks.beans.editors;

import java.awt.Frame;
import java.awt.Image;

public interface EnhancedPropertyEditor {
    boolean supportsInPlaceEditing();

    boolean hasAttachedData();

    String getDataKey();

    void setData(Object data);

    void setFrame(Frame frame);

    Image getIcon();
}
