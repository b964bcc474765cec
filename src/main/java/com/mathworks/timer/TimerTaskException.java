/*
 * Exception raised by TimerTask's setters and by start, carrying a MATLAB-style message. A message
 * is either a complete constant or a property name joined to a suffix constant that begins with a
 * space. The constructor removes one trailing period from whatever it receives.
 */
package com.mathworks.timer;

import com.mathworks.jmi.MatlabErrorException;

import java.io.Serializable;

public class TimerTaskException extends Exception
    implements MatlabErrorException, Serializable {

    private String message;

    private static final String LINESEP = "\n";

    /**
     * Complete messages used as they stand; embedded line breaks split the long ones.
     */
    public static final String ERROR_OVERLAP = "Cannot execute TimerFcn due to previous TimerFcn callback not yet completed.";
    /**
     * Suffixes that are appended to a property name, e.g. "StartDelay" + ERROR_PROPERTY_NEGATIVE.
     */
    public static final String ERROR_PROPERTY_READONLY = " is a read-only property.";
    public static final String ERROR_PROPERTY_READONLYWHILERUNNING = " cannot be set while timer is running.";
    public static final String ERROR_PROPERTY_PERIODTOOLARGE = "Period property cannot be set.  Period is limited to values less than\n2.1474e+006.";
    public static final String ERROR_PROPERTY_STARTDELAYTOOLARGE = "StartDelay property cannot be set.  StartDelay is limited to values\nless than 2.1474e+006.";
    public static final String ERROR_PROPERTY_REPEATTOOLARGE = "TasksToExecute property cannot be set.  TasksToExecute is limited to Inf or\nless than 9.2233e+018.";

    public static final String ERROR_PROPERTY_PRECISIONLOST = " property is limited to 1 millisecond precision.  Sub-millisecond precision will be ignored.";

    public static final String ERROR_CALLBACK_BADDEF = " callback must be set to a string, a function handle, or a\n1-by-N cell array.  The first element of the 1-by-N cell array must be\nthe callback function name or handle.";
    public static final String ERROR_START_NOTIMERFCN = "Cannot start timer without specifying a TimerFcn callback.";
    public static final String ERROR_START_ALREADYRUNNING = "Cannot start timer because it is already running.";
    public static final String ERROR_RATE_TOO_SMALL = "Cannot set Period property to be less than 0.001 seconds.";

    public static final String ERROR_PROPERTY_NEGATIVE = " cannot be less than zero.";
    public static final String ERROR_PROPERTY_LESSTHANONE = " cannot be less than one.";



    /**
     * s must not be null. For example, "StartDelay cannot be less than zero." becomes "StartDelay
     * cannot be less than zero", and only a single trailing period is removed.
     */
    public TimerTaskException(String s) {
        if (s.endsWith("."))
            message = s.substring(0,s.length() - 1);
        else
            message = s;
    }

    /**
     * Returns this class's own field, because the message is never passed to the Exception
     * constructor.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Replaces the message without removing a trailing period.
     */
    public void setMessage(String m) {
        message = m;
    }

}
