/*
 * Describes TimerTask as a JavaBean whose properties carry the names MATLAB users see, such as
 * Period and BusyMode, and maps them onto TimerTask's own accessors, such as getRate and
 * getOverrateAction. getPropertyDescriptors builds each descriptor through one of three helpers.
 * One handles enumerated values with an EnumEditor and its name-to-value pairs, one handles plain
 * getter and setter pairs, and one builds callback properties edited with a CallbackEditor when
 * AWT is in use. A null setter makes a property read-only, and each descriptor uses its own name
 * as its sort key.
 */
package com.mathworks.timer;

import com.mathworks.beans.EnumPair;
import com.mathworks.beans.editors.EnumEditor;
import com.mathworks.jmi.Support;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.Serializable;

public class TimerTaskBeanInfo extends SimpleBeanInfo implements Serializable {
    /**
     * These are the MATLAB-facing property names, and several differ from TimerTask's methods:
     * Period uses getRate/setRate, TasksToExecute uses getTaskRepeat/setTaskRepeat, and StopFcn is
     * held in PROP_COMPLETEFCN.
     */
    public static final String PROP_TIMERFCN = "TimerFcn";
    public static final String PROP_RATE = "Period";

    public static final String PROP_ERRORFCN = "ErrorFcn";
    public static final String PROP_STARTFCN = "StartFcn";
    public static final String PROP_COMPLETEFCN = "StopFcn";
    public static final String PROP_USERDATA = "UserData";
    public static final String PROP_VISIBILITY = "ObjectVisibility";
    public static final String PROP_TAG = "Tag";
    public static final String PROP_NAME = "Name";

    public static final String PROP_TASKREPEAT = "TasksToExecute";
    public static final String PROP_TIMERMODE = "ExecutionMode";
    public static final String PROP_RUNNING = "Running";
    public static final String PROP_OVERRATEACTION = "BusyMode";
    public static final String PROP_TYPE = "Type";
    public static final String PROP_INSTANTRATE = "InstantPeriod";
    public static final String PROP_AVERAGERATE = "AveragePeriod";
    public static final String PROP_STARTDELAY = "StartDelay";
    public static final String PROP_TASKEXECUTED = "TasksExecuted";

    private static String timerName = "Timer_Object";

    /**
     * Display names for TimerTask's mode constants, passed to setMode and shown for values
     * returned by getMode.
     */
    public static final EnumPair[] modePairs = { new EnumPair("singleShot", TimerTask.MODE_SINGLESHOT),
                                               new EnumPair("fixedSpacing", TimerTask.MODE_FIXEDSPACING),
                                               new EnumPair("fixedDelay", TimerTask.MODE_FIXEDDELAY),
                                               new EnumPair("fixedRate", TimerTask.MODE_FIXEDRATE) };

    /**
     * These values pass straight to setOverrateAction. The constructor default, OVERRATE_DROP, is
     * "drop".
     */
    public static final EnumPair[] overratePairs = { new EnumPair("drop",MWCallback.OVERRATE_DROP),
                                                    new EnumPair("queue",MWCallback.OVERRATE_QUEUE),
                                                    new EnumPair("error",MWCallback.OVERRATE_ERROR) };

    /**
     * The Integer values match the 1 and 0 that getVisibility and isRunning return and that
     * setVisibility accepts.
     */
    public static final EnumPair[] boolPairs = {   new EnumPair("on", new Integer(1)),
                                                    new EnumPair("off",new Integer(0)),};

    /**
     * Describes TimerTask itself, with display name Timer_Object and descriptor name MLTIMER.
     */
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor descriptor = new BeanDescriptor(TimerTask.class);
        descriptor.setDisplayName(timerName);
        descriptor.setValue("lightweight", new Boolean(true));
        descriptor.setShortDescription("MATLAB Timer Object.");
        descriptor.setName("MLTIMER");
        return descriptor;
    }

    /**
     * Specifies the properties of a MATLAB Timer Object
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // When AWT is in use, callback properties are built by name only, so java.beans finds
            // their accessors from the property name, e.g. getStopFcn and setStopFcn for StopFcn.
            // Otherwise the same methods are named explicitly and no editor is set.
            return new PropertyDescriptor[] {
                property(PROP_AVERAGERATE, "getAverageRate", null),
                property(PROP_OVERRATEACTION,overratePairs,"getOverrateAction","setOverrateAction"),
                Support.useAWT() ? property(PROP_COMPLETEFCN, CallbackEditor.class)
                : property(PROP_COMPLETEFCN, "getStopFcn", "setStopFcn"),
                Support.useAWT() ? property(PROP_ERRORFCN, CallbackEditor.class)
                : property(PROP_ERRORFCN, "getErrorFcn", "setErrorFcn"),
                Support.useAWT() ? property(PROP_STARTFCN, CallbackEditor.class)
                : property(PROP_STARTFCN, "getStartFcn", "setStartFcn"),
                Support.useAWT() ? property(PROP_TIMERFCN, CallbackEditor.class)
                : property(PROP_TIMERFCN, "getTimerFcn", "setTimerFcn"),
                property(PROP_TIMERMODE,modePairs,"getMode","setMode"),
                property(PROP_INSTANTRATE, "getInstantRate", null),
                property(PROP_NAME,"getName","setName"),
                property(PROP_VISIBILITY,boolPairs,"getVisibility","setVisibility"),
                property(PROP_RATE,"getRate","setRate"),
                property(PROP_RUNNING,boolPairs,"isRunning",null),
                property(PROP_STARTDELAY,"getStartDelay","setStartDelay"),
                property(PROP_TAG,"getTag","setTag"),
                property(PROP_TASKEXECUTED,"getTasksExecuted",null),
                property(PROP_TASKREPEAT,"getTaskRepeat","setTaskRepeat"),
                property(PROP_TYPE,"getType",null), // Read Only.
                property(PROP_USERDATA,"getUserData","setUserData"),
            };
        } catch (IntrospectionException exception) {
            // On a failure, e.g. an accessor name not found on TimerTask, the whole list is
            // dropped and SimpleBeanInfo's default of null is returned, which leaves the
            // introspector to analyse the class itself.
            System.out.println("Oh no - Introspection Error!\n" + exception.getMessage() + "\n");
        }
        return super.getPropertyDescriptors();
    }

    /**
     * Returning null means no icon is supplied for any size or kind.
     */
    public Image getIcon(int i) {
        return null;
    }

    // Helper methods used to get property descriptors
    private static PropertyDescriptor property(String name, EnumPair[] pairs, String getter, String setter)
    throws IntrospectionException {
        // Enumerated property: EnumEditor reads its name and value pairs from the EnumTags value.
        PropertyDescriptor property = new PropertyDescriptor(name, TimerTask.class, getter, setter);
        property.setPropertyEditorClass(EnumEditor.class);
        property.setValue("EnumTags", pairs);
        property.setValue("AbortSetKey",new Boolean(false));
        property.setValue("BeanUtils.SortKey",name);
        return property;
    }

    private static PropertyDescriptor property(String name, String getter, String setter)
    throws IntrospectionException {
        // Plain property with explicit accessors; passing a null setter leaves it read-only.
        PropertyDescriptor property = new PropertyDescriptor(name, TimerTask.class, getter, setter);
        property.setValue("BeanUtils.SortKey",name);
        return property;
    }

    private static PropertyDescriptor property(String name, Class editor)
    throws IntrospectionException {
        // The two-argument constructor looks up is/get and set methods named after the property,
        // and it throws IntrospectionException if they are missing.
        PropertyDescriptor property = new PropertyDescriptor(name, TimerTask.class);
        property.setValue("BeanUtils.SortKey",name);
        property.setPropertyEditorClass(editor);
        property.setHidden(false);
        property.setValue("AbortSetKey",new Boolean(false));
        return property;
    }

}
