/*
 * Stand-in for the host program's class com.mathworks.beans.editors.MWPropertyEditorSupport.
 */
package com.mathworks.beans.editors;

import java.beans.PropertyEditorSupport;

public class MWPropertyEditorSupport extends PropertyEditorSupport {
}
