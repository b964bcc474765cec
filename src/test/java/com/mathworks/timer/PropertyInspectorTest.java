/*
 * Checks that introspecting TimerTask yields the host's property names bound to TimerTask's
 * methods, with the read-only properties and enum tag tables the host needs. It also checks that
 * CallbackEditor shows a stored callback as text and stores edited text by its kind. The tests
 * find the editor's text field by its component name, and because the editor fills and applies
 * through the host queue, they call waitForHost before reading any result.
 */
package com.mathworks.timer;

import static com.mathworks.timer.TimerTaskTest.value;
import static com.mathworks.timer.TimerTaskTest.waitForHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.mathworks.jmi.types.MLArrayRef;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.Test;

/**
 * What the host's property inspector uses: TimerTaskBeanInfo through the Introspector, and
 * CallbackEditor.
 */
public class PropertyInspectorTest {
    /**
     * A depth-first search through nested containers for the component named TimerCallbackValue,
     * giving null when no component has that name.
     */
    private static JTextField field(Component component) {
        if ("TimerCallbackValue".equals(component.getName()))
            return (JTextField)component;
        if (component instanceof Container)
            for (Component child : ((Container)component).getComponents()) {
                JTextField found = field(child);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Hands a KEY_TYPED event straight to each key listener, as real typing would, so the editor
     * treats its text as edited.
     */
    private static void typeKey(JTextField field) {
        for (KeyListener listener : field.getKeyListeners())
            listener.keyTyped(new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x'));
    }

    @Test
    public void beanInfoMapsTheHostsNamesToTimerTask() throws Exception {
        Map<String, PropertyDescriptor> properties = new HashMap<String, PropertyDescriptor>();
        for (PropertyDescriptor property : Introspector.getBeanInfo(TimerTask.class, Object.class).getPropertyDescriptors())
            properties.put(property.getName(), property);

        assertEquals("getRate", properties.get("Period").getReadMethod().getName());
        assertEquals("setRate", properties.get("Period").getWriteMethod().getName());
        assertEquals("setTimerFcn", properties.get("TimerFcn").getWriteMethod().getName());
        assertEquals("setTaskRepeat", properties.get("TasksToExecute").getWriteMethod().getName());
        // These must have no write method; TimerDemo's set relies on that to refuse them.
        for (String readOnly : new String[] {"AveragePeriod", "InstantPeriod", "Running", "TasksExecuted", "Type"})
            assertNull(readOnly, properties.get(readOnly).getWriteMethod());
        // assertSame checks that the very arrays of TimerTaskBeanInfo are attached under EnumTags,
        // the key that TimerDemo reads.
        assertSame(TimerTaskBeanInfo.modePairs, properties.get("ExecutionMode").getValue("EnumTags"));
        assertSame(TimerTaskBeanInfo.overratePairs, properties.get("BusyMode").getValue("EnumTags"));
        assertSame(TimerTaskBeanInfo.boolPairs, properties.get("Running").getValue("EnumTags"));
    }

    @Test
    public void editorShowsTheCallbackAsText() throws Exception {
        CallbackEditor editor = new CallbackEditor();
        for (String text : new String[] {"disp('x')", "{'myfun',1,@f}", "@f"}) {
            editor.setValue(value(text));
            JTextField field = field(editor.getCustomEditor());
            // The field's text is filled through the host queue, so it is read only after
            // waitForHost.
            waitForHost();
            assertEquals(text, field.getText());
        }
        // A 1-by-2 cell holding a handle and an empty 0-by-0 double; the empty double is written
        // as [], so the field shows {@f,[]}.
        editor.setValue(new MLArrayRef(1, 1, 2, new MLArrayRef[] {value("@f"), new MLArrayRef(6, 0, 0, new double[0])}));
        JTextField field = field(editor.getCustomEditor());
        waitForHost();
        assertEquals("{@f,[]}", field.getText());
        assertNotNull(editor.getIcon());
    }

    @Test
    public void applyStoresTypedTextByItsKind() throws Exception {
        CallbackEditor editor = new CallbackEditor();
        MLArrayRef shown = value("disp('x')");
        editor.setValue(shown);
        JTextField field = field(editor.getCustomEditor());
        waitForHost();
        field.setText("@g");
        editor.apply();
        waitForHost();
        // Without a keystroke, apply keeps the shown object even though the text changed.
        assertSame(shown, editor.getValue());

        // One keystroke is enough for all three applies below.
        typeKey(field);
        // Each row gives the typed text, the expected type code and the expected literal: @g
        // becomes a handle (16), {'f',2} a cell (1), and other text a char array (4), written as
        // 'plot(1:10)'.
        String[][] typed = {{"@g", "16", "@g"}, {"{'f',2}", "1", "{'f',2}"}, {"plot(1:10)", "4", "'plot(1:10)'"}};
        for (String[] text : typed) {
            field.setText(text[0]);
            editor.apply();
            waitForHost();
            MLArrayRef stored = (MLArrayRef)editor.getValue();
            assertEquals(text[0], Integer.parseInt(text[1]), stored.getType());
            assertEquals(text[2], stored.toString());
        }
    }
}
