/*
 * Stand-in for the host program's class com.mathworks.jmi.Matlab: one daemon thread runs the queued
 * work in order, the few host functions that the timer package calls are evaluated here, and the
 * listeners hear of the host's exit (event type 1) when the JVM shuts down.
 */
package com.mathworks.jmi;

import com.mathworks.jmi.types.MLArrayRef;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class Matlab {
    private static final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private static final List<MatlabListener> listeners = new CopyOnWriteArrayList<MatlabListener>();

    static final Thread thread = new Thread("host") {
        public void run() {
            while (true) {
                try {
                    queue.take().run();
                } catch (InterruptedException e) {
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    static {
        thread.setDaemon(true);
        thread.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                for (MatlabListener listener : listeners)
                    listener.matlabEvent(new MatlabEvent(1));
            }
        });
    }

    public static void whenMatlabReady(Runnable work) {
        queue.add(work);
    }

    public static void addListener(MatlabListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(MatlabListener listener) {
        listeners.remove(listener);
    }

    /**
     * This stub handles only timercb, warning, eval, func2str and system_dependent 45, and any
     * other name throws, whereas MATLAB's mtFeval calls the named MATLAB function.
     */
    public static Object mtFeval(String name, Object[] args, int nargout) throws Exception {
        // timercb here prints the owner's name, the callback kind and the callback's text instead
        // of running the callback, and throws only for text of the form error('...').
        if (name.equals("timercb")) {
            MLArrayRef callback = (MLArrayRef)args[2];
            String text = callback.getType() == 4 ? (String)callback.getData() : callback.toString();
            String line = args[0].getClass().getMethod("getName").invoke(args[0]) + " " + args[1] + ": " + text;
            if (args.length > 3 && "ErrorFcn".equals(args[1])) {
                Object data = field(args[3], "Data");
                line += " | " + field(data, "message") + " | " + field(data, "messageID");
            }
            System.out.println(line);
            if (text.startsWith("error('") && text.endsWith("')"))
                throw new Exception(text.substring(7, text.length() - 2));
            return null;
        }
        if (name.equals("warning")) {
            System.out.println("Warning: " + args[1]);
            return null;
        }
        // eval here reads only literals, not MATLAB code.
        if (name.equals("eval"))
            return literal(((String)args[0]).trim());
        if (name.equals("func2str"))
            return ((MLArrayRef)args[0]).getData();
        if (name.equals("system_dependent") && args[0].equals(45))
            return args[1] instanceof String ? new MLArrayRef(4, 1, ((String)args[1]).length(), args[1]) : args[1];
        throw new Exception("Undefined function '" + name + "'.");
    }

    // The host turns a Java object's public fields into a struct.
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // 'text', a number, @name, or a 1-by-N cell {...} of these
    private static MLArrayRef literal(String text) throws Exception {
        if (text.startsWith("{") && text.endsWith("}")) {
            List<MLArrayRef> cells = new ArrayList<MLArrayRef>();
            String inner = text.substring(1, text.length() - 1);
            boolean quoted = false;
            int start = 0;
            for (int i = 0; i <= inner.length(); i++) {
                if (i == inner.length() || (inner.charAt(i) == ',' && !quoted)) {
                    if (i > start || !cells.isEmpty())
                        cells.add(literal(inner.substring(start, i).trim()));
                    start = i + 1;
                } else if (inner.charAt(i) == '\'') {
                    quoted = !quoted;
                }
            }
            return new MLArrayRef(1, 1, cells.size(), cells.toArray(new MLArrayRef[0]));
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            String chars = text.substring(1, text.length() - 1).replace("''", "'");
            return new MLArrayRef(4, 1, chars.length(), chars);
        }
        if (text.matches("@[\\w.]+"))
            return new MLArrayRef(16, 1, 1, text.substring(1));
        try {
            return new MLArrayRef(6, 1, 1, new double[] {Double.parseDouble(text)});
        } catch (NumberFormatException e) {
            throw new Exception("Error: unexpected text in " + text);
        }
    }
}
