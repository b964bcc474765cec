/*
 * Stand-in for the host program's property editor com.mathworks.beans.editors.EnumEditor.
 */
package com.mathworks.beans.editors;

import java.beans.PropertyEditorSupport;

public class EnumEditor extends PropertyEditorSupport {
}
