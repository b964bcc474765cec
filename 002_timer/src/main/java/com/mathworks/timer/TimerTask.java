/*
 * Implements a MATLAB timer object on top of five MWCallback instances (timer, error, start, stop
 * and delete callbacks) and a shared MWCallbackScheduler. The property setters store the period
 * and start delay as whole milliseconds. Most of them refuse changes while the TimerFcn callback
 * is enabled, which is what "running" means here. start queues StartFcn and then the first
 * TimerFcn run or schedule. After that, actionPerformed reacts to TimerFcn events: it schedules
 * further runs by execution mode, records run times for the period statistics, sends errors and
 * overlaps to ErrorFcn, and queues StopFcn once the timer is disabled.
 */
package com.mathworks.timer;

import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.types.MLArrayRef;

import java.io.Serializable;

public class TimerTask implements Serializable, MWCallback.MyActionListener {
    private MatlabMCR fMatlabMCR;
    private MWCallbackScheduler scheduler;
    private MWCallback timerFcn;
    private MWCallback errorFcn;
    private MWCallback stopFcn;
    private MWCallback startFcn;
    private MWCallback deleteFcn;
    /**
     * These hold System.currentTimeMillis timestamps of the two latest runs and of the first run
     * since the last reset, where a firstRun of 0 means no run is recorded yet. totalMarks counts
     * the marked runs.
     */
    private long lastRun;
    private long previousRun;
    private long firstRun;
    private int totalMarks;

    MLArrayRef userData = null;

    private String type = "timer";
    private String name = "timer-" + System.identityHashCode(this);
    private String tag = "";

    /**
     * The execution modes, which the bean info shows as singleShot, fixedSpacing, fixedDelay and
     * fixedRate; start and actionPerformed use the mode to decide when the next run is scheduled.
     */
    public static final int MODE_SINGLESHOT = 0;
    public static final int MODE_FIXEDSPACING = 1;
    public static final int MODE_FIXEDDELAY = 2;
    public static final int MODE_FIXEDRATE = 3;
    private int mode = TimerTask.MODE_SINGLESHOT;

    public static final int ERROR_NONE = 0;
    public static final int ERROR_OVERLAP = 1;
    public static final int ERROR_CALLBACK = 2;

    /**
     * Both values are whole milliseconds, while the public getters and setters use seconds. The
     * default rate of 1000 is a 1 second period, and a startDelay of 0 makes start queue the first
     * run immediately.
     */
    private int startDelay = 0;
    private int rate = 1000;
    private boolean visibility = true;

    // Constructor
    public TimerTask()
    {
        fMatlabMCR = MatlabMCRFactory.getForCurrentMCR();

        // errorFcn is the only callback built without this task, and actionPerformed acts only on
        // events whose source is timerFcn.
        timerFcn = new MWCallback("TimerFcn", this, fMatlabMCR);
        errorFcn = new MWCallback("ErrorFcn", fMatlabMCR);
        stopFcn =  new MWCallback("StopFcn", this, fMatlabMCR);
        startFcn = new MWCallback("StartFcn", this, fMatlabMCR);
        deleteFcn = new MWCallback("DeleteFcn", this, fMatlabMCR);
        scheduler = MWCallbackScheduler.getScheduler();

        // Set to default values
        timerFcn.setOverrateAction(MWCallback.OVERRATE_DROP);

        // The timer starts out stopped. start later enables the timer, error, start and stop
        // callbacks but never deleteFcn, so deleteFcn is enabled here once.
        timerFcn.setEnabled(false);
        deleteFcn.setEnabled(true);
    }

    /**
     * Disposes each callback, detaches this task as a listener, releases the scheduler and
     * disposes any user data. The callback fields end up null, so no other method of this instance
     * may be called afterwards.
     */
    public void dispose() throws Throwable {
        timerFcn.dispose();
        errorFcn.dispose();
        stopFcn.dispose();
        deleteFcn.dispose();
        startFcn.dispose();

        timerFcn.removeActionListener(this);
        timerFcn = null;

        errorFcn.removeActionListener(this);
        errorFcn = null;

        stopFcn.removeActionListener(this);
        stopFcn = null;

        startFcn.removeActionListener(this);
        startFcn = null;

        deleteFcn.removeActionListener(this);
        deleteFcn = null;

        scheduler.releaseScheduler();

        if (userData != null)
            userData.dispose();
        userData = null;

        // Make sure dispose actually works
        System.runFinalization();
    }

    public MLArrayRef getTimerFcn() {
        return (timerFcn.getCallbackFcn());
    }

    public void setTimerFcn(MLArrayRef fcn) throws TimerTaskException {
        timerFcn.setCallbackFcn(fcn);
    }

    public MLArrayRef getErrorFcn() {
        return (errorFcn.getCallbackFcn());
    }

    public void setErrorFcn(MLArrayRef fcn) throws TimerTaskException {
        errorFcn.setCallbackFcn(fcn);
    }

    public MLArrayRef getStopFcn() {
        return (stopFcn.getCallbackFcn());
    }

    public void setStopFcn(MLArrayRef fcn) throws TimerTaskException {
        stopFcn.setCallbackFcn(fcn);
    }

    public MLArrayRef getStartFcn() {
        return (startFcn.getCallbackFcn());
    }

    public void setStartFcn(MLArrayRef fcn) throws TimerTaskException {
        startFcn.setCallbackFcn(fcn);
    }

    public void MakeDeleteFcn(MLArrayRef fcn) throws TimerTaskException {
        deleteFcn.setCallbackFcn(fcn);
    }

    public MLArrayRef getUserData() {
        return userData;
    }

    /**
     * Disposes the previously held value before replacing it, except when the same reference is
     * set again; disposing it then would dispose the value being stored.
     */
    public void setUserData(MLArrayRef data) {
        if (userData != null && userData != data)
            userData.dispose();
        userData = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String newname) {
        name = newname;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String newtag) {
        tag = newtag;
    }

    public String getType() {
        return type;
    }

    public int getVisibility() {
        if (visibility)
            return 1;
        return 0;
    }

    /**
     * Only 1 turns visibility on; any other value, not just 0, turns it off.
     */
    public void setVisibility(int newvis) {
        visibility = (newvis == 1) ? true:false;
    }

    public int getOverrateAction() {
        return timerFcn.getOverrateAction();
    }

    /**
     * Running means timerFcn is enabled; setMode, setStartDelay and setRate use the same check.
     */
    public void setOverrateAction(int action) throws TimerTaskException {
        if (timerFcn.getEnabled())
            throw new TimerTaskException("BusyMode cannot be set while timer is running.");
        timerFcn.setOverrateAction(action);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int m) throws TimerTaskException {
        if (timerFcn.getEnabled())
            throw new TimerTaskException("ExecutionMode cannot be set while timer is running.");
        mode = m;
    }

    /**
     * Queues ErrorFcn with the message and identifier, then disables timerFcn without waiting for
     * the queued error callback.
     */
    public void callErrorFcn(String error, String function) {
        // call the error callback asynchronously
        errorFcn.asyncExecute(this, error, function);
        // turn off the timer after the error callback has been called.
        stop();
    }

    public double getStartDelay() {
        return startDelay/1000.0;
    }

    public void setStartDelay(double newdelay) throws TimerTaskException {

        if (timerFcn.getEnabled())
            throw new TimerTaskException("StartDelay cannot be set while timer is running.");

        // Converts seconds to milliseconds by truncation, e.g. 1.5 gives 1500 and 0.0015 gives 1.
        int nd = (int)(newdelay*1000);
        // In Java a double beyond int range casts to Integer.MAX_VALUE, so this equality catches
        // delays that overflow, e.g. 3e6 seconds.
        if (nd == Integer.MAX_VALUE)
            throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_STARTDELAYTOOLARGE);
        if (nd < 0)
            throw new TimerTaskException("StartDelay" + TimerTaskException.ERROR_PROPERTY_NEGATIVE);
        // Sub-millisecond parts only cause a warning: for 0.0015 the product 1.5 differs from the
        // stored 1, so the warning is issued and 1 ms is kept.
        if (newdelay*1000 != nd)
            writeWarning("MATLAB:TIMER:STARTDELAYPRECISION", "StartDelay" + TimerTaskException.ERROR_PROPERTY_PRECISIONLOST);
        startDelay = nd;
    }

    public double getRate() {
        return rate/1000.0;
    }

    public void setRate(double newrate) throws TimerTaskException {
        if (timerFcn.getEnabled())
            throw new TimerTaskException("Period cannot be set while timer is running.");

        // Uses the same conversion and overflow test as setStartDelay; a period under one
        // millisecond, e.g. 0.0005 seconds truncating to 0, is rejected rather than stored.
        int nr = (int)(newrate*1000);
        if (nr == Integer.MAX_VALUE)
            throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_PERIODTOOLARGE);
        if (nr < 1)
            throw new TimerTaskException(TimerTaskException.ERROR_RATE_TOO_SMALL);
        if (newrate*1000 != nr)
            writeWarning("MATLAB:TIMER:RATEPRECISION", "Period" + TimerTaskException.ERROR_PROPERTY_PRECISIONLOST);
        rate = nr;
    }

    // Issues a MATLAB warning; failures are ignored.
    private void writeWarning(String id, String message) {
        Object[] args = new Object[2];
        args[0] = id;
        args[1] = message;
        try {
            // The arguments are the warning identifier followed by the message, the order MATLAB's
            // warning function takes them in.
            MatlabMCR.mtFevalConsoleOutput("warning", args, 0);
        } catch (Exception e) {}
    }

    /**
     * Used for determining the number of times we run the
     * timer function.  In the most common case, this is
     * just an integer between 1 and Inf.
     * @return NumberOfTasks
     */
    public double getTaskRepeat() {
        // A negative callback limit stands for an unlimited count and is reported as Inf.
        if (timerFcn.getMaxCallbacks() < 0)
            return Double.POSITIVE_INFINITY;
        else
            return timerFcn.getMaxCallbacks();
    }
    public void setTaskRepeat(double newcount) throws TimerTaskException {
        // Inf is stored as -1, the unlimited marker that getTaskRepeat reads back.
        if (newcount == Double.POSITIVE_INFINITY) {
            timerFcn.setMaxCallbacks(-1);
        } else {
            if (newcount >= Long.MAX_VALUE)
                throw new TimerTaskException(TimerTaskException.ERROR_PROPERTY_REPEATTOOLARGE);
            // The comparison is negated so that NaN, for which every comparison is false, is
            // rejected along with values below one.
            if (!(newcount >= 1))
                throw new TimerTaskException("TasksToExecute" + TimerTaskException.ERROR_PROPERTY_LESSTHANONE);
            // Fractional counts are truncated, e.g. 2.7 allows 2 runs.
            timerFcn.setMaxCallbacks((long)newcount);
        }
    }

    public double getTasksExecuted() {
        return timerFcn.getCallbackCount();
    }

    /**
     * Seconds between the two most recent runs, or NaN until two runs are marked; marks at 10000,
     * 11000 and 12500 ms give 1.5.
     */
    public synchronized double getInstantRate() {
        if (totalMarks < 2)
            return Double.NaN;
        return (lastRun - previousRun)/1000.0;
    }

    /**
     * Mean spacing over all marked runs; marks at 10000, 11000 and 12500 ms give (12500 - 10000) /
     * 2 / 1000 = 1.25 seconds.
     */
    public synchronized double getAverageRate() {
        if (totalMarks < 2)
            return Double.NaN;
        return (double)(lastRun - firstRun)/(double)(totalMarks-1)/1000.0;
    }

    public int isRunning() {
        return bool2int(timerFcn.getEnabled());
    }

    /**
     * start calls this so the statistics cover only the current run of the timer. It is
     * synchronized with markRunTime and the rate getters so they never see a half-reset state.
     */
    public synchronized void resetMarks() {
        firstRun = 0;
        lastRun = 0;
        previousRun = 0;
        totalMarks = 0;
    }

    /**
     * Called on each prefix event, as each TimerFcn run begins; firstRun is set only while it is
     * still 0.
     */
    public synchronized void markRunTime() {
        long now = System.currentTimeMillis();
        if (firstRun == 0)
            firstRun = now;
        previousRun = lastRun;
        lastRun = now;
        totalMarks++;
    }

    /**
     * Both checks happen before anything is enabled, so a failed start leaves the timer unchanged.
     */
    public void start() throws TimerTaskException {
        if (timerFcn.getEnabled())
            throw new TimerTaskException(TimerTaskException.ERROR_START_ALREADYRUNNING);
        if (timerFcn.isEmpty())
            throw new TimerTaskException(TimerTaskException.ERROR_START_NOTIMERFCN);
        // Timer's reusable; so make sure these are all enabled.
        timerFcn.setEnabled(true);
        // These are enabled again on each start because a stopped timer can be started again.
        errorFcn.setEnabled(true);
        startFcn.setEnabled(true);
        stopFcn.setEnabled(true);
        timerFcn.resetCallbackCount();
        resetMarks();
        startFcn.asyncExecute(this);
        // Checked again because timerFcn may have been disabled after being enabled above; if so,
        // nothing is scheduled.
        if (timerFcn.getEnabled()) {
            // With no start delay the first run is queued at once, and fixedRate also gets a
            // repeating schedule whose first tick comes one period later. Other modes schedule
            // each later run from actionPerformed.
            if (startDelay < 1) {
                timerFcn.asyncExecute(this);
                if (mode == MODE_FIXEDRATE) {
                    scheduler.schedule(this,timerFcn,rate,rate);
                }
            } else {
                // With a delay, fixedRate gets a repeating schedule that starts after startDelay,
                // while the other modes schedule one run and leave the rest to actionPerformed.
                if (mode == MODE_FIXEDRATE)
                    scheduler.schedule(this,timerFcn,startDelay,rate);
                else
                    scheduler.schedule(this,timerFcn,startDelay);
            }
        }
    }

    public void stop() {
        // Only disables timerFcn. Removing scheduled runs and queuing StopFcn happen in
        // actionPerformed when the state-change event arrives.
        timerFcn.setEnabled(false);
    }

    /**
     * Only queues DeleteFcn; releasing resources is left to dispose.
     */
    public void Asyncdelete() {
        deleteFcn.asyncExecute(this);
    }

    private int bool2int(boolean bool) {
        return (bool ? 1:0);
    }

    public void actionPerformed(MWCallback.MyActionEvent e) {
        int id = e.getID();
        if (e.getSource() == timerFcn) {
            switch (id) {
                case MWCallback.postfixEvent:
                    // singleShot, or a timer that is already disabled, stops when a run ends.
                    // fixedSpacing schedules the next run one period after the previous run ended,
                    // while fixedDelay and fixedRate are scheduled elsewhere.
                    if (timerFcn.getEnabled() && mode != MODE_SINGLESHOT) {
                        // only do this for fixedspacing; others are waiting for the callback end
                        if (mode == MODE_FIXEDSPACING && timerFcn.getEnabled()) {
                            scheduler.schedule(this,timerFcn,rate);
                        }
                    } else {
                        // no need to reschedule -- this is last time we've scheduled
                        stop();
                    }
                    break;
                case MWCallback.prefixEvent:
                    // mark the time here.
                    markRunTime();
                    // fixedDelay schedules the next run one period after the current run begins,
                    // so the spacing does not depend on how long the callback takes.
                    if (mode == MODE_FIXEDDELAY && timerFcn.getEnabled()) {
                        scheduler.schedule(this,timerFcn,rate);
                    }
                    break;
                // Callback errors and overlapping (busy) runs both go to ErrorFcn, each with its
                // own identifier; neither case stops the timer here.
                case MWCallback.errorEvent:
                    errorFcn.asyncExecute(this, e.getActionCommand(),
                        "MATLAB:timer:errorcallingtimercb");
                    break;
                case MWCallback.busyEvent:
                    errorFcn.asyncExecute(this, e.getActionCommand(),
                        "MATLAB:timer:timerfcnoverlap");
                    break;
                case MWCallback.stateChangeEvent:
                    // When the change leaves timerFcn disabled, pending scheduled runs are removed
                    // and StopFcn is queued.
                    if (!timerFcn.getEnabled()) {
                        scheduler.removeCallback(timerFcn);
                        stopFcn.asyncExecute(this);
                    }
                    break;
                case MWCallback.dropEvent:
                    // fixedDelay and fixedSpacing schedule each next run only from a run's prefix
                    // or postfix event, so after a drop the next run is scheduled here one period
                    // from now; fixedRate already repeats.
                    if ( (mode != MODE_FIXEDDELAY) && (mode != MODE_FIXEDSPACING))
                        break;
                    if (timerFcn.getEnabled())
                        scheduler.schedule(this,timerFcn,rate);
                    break;
                default:
                    break;
            }
        }

    }

}
