/*
 * Builds a TimerTask and sets its properties through the JavaBeans descriptors that Introspector
 * finds for it, converting each text argument by the property's type. It can let the user edit
 * TimerFcn in a dialog, then starts the timer and polls isRunning on the host's queue until the
 * timer stops. It prints each property and deletes the timer. Every read of timer state goes
 * through onHost, and the empty onHost calls wait for work the timer already queued, such as
 * StopFcn or DeleteFcn, before the next step reads or disposes the timer.
 */
import com.mathworks.beans.EnumPair;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.Support;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.timer.CallbackEditor;
import com.mathworks.timer.TimerTask;
import com.mathworks.timer.TimerTaskException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import javax.swing.JOptionPane;

/**
 * Does the host's part with one timer: java -cp target/classes TimerDemo [inspect] Name Value ...
 * sets the properties by their host names, starts the timer, prints its properties once it has
 * stopped, then deletes it.
 */
public class TimerDemo {
    public static void main(String[] args) throws Throwable {
        // With inspect as the first argument, the Name Value pairs start at index 1 and the
        // TimerFcn dialog is offered.
        boolean inspect = args.length > 0 && args[0].equals("inspect");
        TimerTask task = new TimerTask();
        // Using Object.class as the stop class leaves out getClass, so only TimerTask's own
        // properties are listed, under the names its bean info gives, such as Period for getRate
        // and setRate.
        PropertyDescriptor[] properties = Introspector.getBeanInfo(TimerTask.class, Object.class).getPropertyDescriptors();
        try {
            // A trailing name without a value is skipped by the i + 1 < args.length test; for
            // example, Period 0.5 TasksToExecute 3 makes two set calls.
            for (int i = inspect ? 1 : 0; i + 1 < args.length; i += 2)
                set(task, properties, args[i], args[i + 1]);
            if (inspect && Support.useAWT())
                inspectTimerFcn(task, find(properties, "TimerFcn"));
            task.start();
        } catch (TimerTaskException e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }
        // The one-element array lets the lambda store its result; isRunning returns an int, 1
        // while the timer runs, and it is read on the host thread.
        final int[] running = {1};
        while (running[0] == 1) {
            Thread.sleep(10);
            onHost(() -> running[0] = task.isRunning());
        }
        // Lets callbacks queued while the timer stopped, such as StopFcn, run before the
        // properties are read.
        onHost(() -> {});
        for (PropertyDescriptor property : properties)
            System.out.println(property.getName() + ": " + text(property, property.getReadMethod().invoke(task)));
        // Asyncdelete queues DeleteFcn on the host, and the following onHost waits for it to run
        // before dispose.
        task.Asyncdelete();
        onHost(() -> {});
        task.dispose();
        System.exit(0);
    }

    private static void set(TimerTask task, PropertyDescriptor[] properties, String name, String value) throws Exception {
        // DeleteFcn is set through MakeDeleteFcn rather than through a descriptor's write method.
        if (name.equals("DeleteFcn")) {
            task.MakeDeleteFcn(callback(value));
            return;
        }
        PropertyDescriptor property = find(properties, name);
        // Unknown names and properties without a setter both get the read-only message.
        if (property == null || property.getWriteMethod() == null)
            throw new TimerTaskException(name + TimerTaskException.ERROR_PROPERTY_READONLY);
        Class type = property.getPropertyType();
        Object converted = value;
        // Callback properties become host values, and enum properties take the value paired with
        // the matching tag; a tag that matches nothing is passed on as the raw string.
        if (type == MLArrayRef.class)
            converted = callback(value);
        else if (property.getValue("EnumTags") != null)
            for (EnumPair pair : (EnumPair[])property.getValue("EnumTags"))
                if (pair.getName().equals(value))
                    converted = pair.getValue();
        // A double is parsed from the text itself, with Inf giving positive infinity; text that is
        // not a number throws NumberFormatException.
        if (type == double.class)
            converted = value.equals("Inf") ? Double.POSITIVE_INFINITY : Double.parseDouble(value);
        try {
            property.getWriteMethod().invoke(task, converted);
        } catch (InvocationTargetException e) {
            // Unwrapping lets main's catch receive the setter's own TimerTaskException and its
            // message.
            throw (Exception)e.getCause();
        }
    }

    // as CallbackEditor stores typed text: { and @ through the host's eval, other text as a string
    private static MLArrayRef callback(String text) throws Exception {
        // Only text starting with { or @ is evaluated: @f gives a handle and {'f',2} a cell, while
        // disp('x') stays a string.
        Object value = text.startsWith("{") || text.startsWith("@") ? Matlab.mtFeval("eval", new Object[] {text}, 1) : text;
        // system_dependent with 45 yields the MLArrayRef that the callback setters take.
        return (MLArrayRef)Matlab.mtFeval("system_dependent", new Object[] {45, value}, 1);
    }

    // the host's property inspector: the editor in a dialog, applied on OK
    private static void inspectTimerFcn(TimerTask task, PropertyDescriptor property) throws Exception {
        // The editor is an instance of the editor class that the TimerFcn descriptor names.
        CallbackEditor editor = (CallbackEditor)property.getPropertyEditorClass().newInstance();
        MLArrayRef current = task.getTimerFcn();
        editor.setValue(current);
        if (JOptionPane.showConfirmDialog(null, editor.getCustomEditor(), "TimerFcn", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            // apply stores the typed text through the host queue, so the onHost below waits for it
            // before getValue is read.
            editor.apply();
            onHost(() -> {});
            // getValue is the same object when apply stored nothing new, for example when nothing
            // was typed, so the setter runs only after a real edit.
            if (editor.getValue() != current)
                task.setTimerFcn((MLArrayRef)editor.getValue());
        }
    }

    /**
     * A linear, case-sensitive match on the property name, giving null when no property has it.
     */
    private static PropertyDescriptor find(PropertyDescriptor[] properties, String name) {
        for (PropertyDescriptor property : properties)
            if (property.getName().equals(name))
                return property;
        return null;
    }

    /**
     * Reverses set's conversions: an enum value gives its tag, infinity gives Inf, and a whole
     * double prints without a fraction, so 3.0 gives 3 while 0.5 stays 0.5.
     */
    private static String text(PropertyDescriptor property, Object value) {
        if (property.getValue("EnumTags") != null)
            for (EnumPair pair : (EnumPair[])property.getValue("EnumTags"))
                if (pair.getValue().equals(value))
                    return pair.getName();
        if (value instanceof Double && ((Double)value).isInfinite())
            return "Inf";
        if (value instanceof Double && (Double)value == Math.rint((Double)value))
            return String.valueOf(((Double)value).longValue());
        return String.valueOf(value);
    }

    // runs work on the host's queue after what is queued already, and waits for it
    private static void onHost(Runnable work) throws InterruptedException {
        // The latch is counted down on the host thread, so onHost must not be called from that
        // thread: the work would queue behind the caller and the await would never return.
        CountDownLatch done = new CountDownLatch(1);
        Matlab.whenMatlabReady(() -> {
            work.run();
            done.countDown();
        });
        done.await();
    }
}
