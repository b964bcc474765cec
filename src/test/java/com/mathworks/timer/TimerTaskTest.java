/*
 * Drives TimerTask, MWCallback and MWCallbackScheduler with com.mathworks.jmi.Matlab as the host,
 * and checks their behaviour by capturing System.out. Each callback run prints a line of the form
 * "name Kind: text", an ErrorFcn line adds the message and ID, and a warning prints "Warning:
 * ...". Each test gives its timers distinct names so that lines(prefix) picks out one timer's
 * output. awaitLines polls the output for up to about 20 seconds, then drains the host queue so
 * that callbacks already queued have printed. Timers made through timer() are stopped and disposed
 * after each test, and the console is restored.
 */
package com.mathworks.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabEvent;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.types.MLArrayRef;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/**
 * TimerTask as the host drives it, with the stand-ins as the host: what reaches the host is read
 * from the lines that timercb and warning print.
 */
public class TimerTaskTest {
    /**
     * The host's overlap message, expected in the ErrorFcn line when BusyMode is error.
     */
    private static final String OVERLAP = "Cannot execute TimerFcn due to previous TimerFcn callback not yet completed.";
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * Only timers made through timer() are listed here, and so only they are cleaned up after each
     * test.
     */
    private final List<TimerTask> timers = new ArrayList<TimerTask>();
    private PrintStream console;

    @Before
    public void captureHost() {
        console = System.out;
        // Autoflush makes each println visible to lines() at once.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void disposeTimers() throws Throwable {
        for (TimerTask timer : timers) {
            timer.stop();
            timer.dispose();
        }
        System.setOut(console);
    }

    private TimerTask timer(String name, String timerFcn) throws Exception {
        TimerTask timer = new TimerTask();
        timer.setName(name);
        timer.setTimerFcn(value(timerFcn));
        timer.setStopFcn(value("disp('stop')"));
        timer.setErrorFcn(value("@onError"));
        timers.add(timer);
        return timer;
    }

    // a callback typed as the host's property editor stores it
    static MLArrayRef value(String text) throws Exception {
        // Only { and @ text is evaluated; for example, {@cleanup, 1} becomes a two-element cell
        // that is printed back as {@cleanup,1}.
        Object value = text.startsWith("{") || text.startsWith("@") ? Matlab.mtFeval("eval", new Object[] {text}, 1) : text;
        return (MLArrayRef)Matlab.mtFeval("system_dependent", new Object[] {45, value}, 1);
    }

    // returns once the host's queue has run all that it holds now
    static void waitForHost() throws InterruptedException {
        // The host runs its queue in order on one thread, so the latch falls only after all
        // earlier work has run.
        final CountDownLatch done = new CountDownLatch(1);
        Matlab.whenMatlabReady(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await();
    }

    // keeps the host busy for a while, then queues work behind all that was queued meanwhile
    private static void busyHost(final Runnable then) {
        Matlab.whenMatlabReady(new Runnable() {
            public void run() {
                try {
                    // Blocks the host thread for 300 ms so that timer callbacks pile up; an
                    // interrupt only ends the sleep early.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                // Queued after the sleep, then runs behind every tick that gathered during the
                // busy period.
                Matlab.whenMatlabReady(then);
            }
        });
    }

    private List<String> lines(String part) {
        List<String> found = new ArrayList<String>();
        // Rereads the whole output on each call and matches by prefix, so a timer's name selects
        // all of its lines.
        for (String line : output.toString().split("\n"))
            if (line.startsWith(part))
                found.add(line);
        return found;
    }

    private List<String> awaitLines(String part, int count) throws InterruptedException {
        // Polls every 10 ms for at most 2000 tries, about 20 seconds, and returns even if the
        // count was never reached, leaving the failure to the assertion; waitForHost then lets
        // queued callbacks finish printing.
        for (int i = 0; i < 2000 && lines(part).size() < count; i++)
            Thread.sleep(10);
        waitForHost();
        return lines(part);
    }

    private static void assertRefused(String message, ThrowingRunnable change) {
        // Checks both the exception type and its exact message.
        assertEquals(message, assertThrows(TimerTaskException.class, change).getMessage());
    }

    private Runnable stop(final TimerTask timer) {
        return new Runnable() {
            public void run() {
                timer.stop();
            }
        };
    }

    @Test
    public void singleShotRunsStartTimerAndStopFcnOnceInOrder() throws Exception {
        TimerTask timer = timer("single", "disp('tick')");
        timer.setStartFcn(value("disp('start')"));
        timer.start();

        awaitLines("single StopFcn", 1);
        // In the default mode TimerFcn runs once, so StartFcn, TimerFcn and StopFcn each print
        // once, in this order.
        assertEquals(Arrays.asList("single StartFcn: disp('start')", "single TimerFcn: disp('tick')",
                "single StopFcn: disp('stop')"), lines("single"));
        assertEquals(0, timer.isRunning());
    }

    @Test
    public void repeatingModesRunTasksToExecuteTimesAfterTheStartDelay() throws Exception {
        for (int mode : new int[] {TimerTask.MODE_FIXEDRATE, TimerTask.MODE_FIXEDSPACING, TimerTask.MODE_FIXEDDELAY}) {
            String name = "mode" + mode;
            TimerTask timer = timer(name, "@tick");
            timer.setMode(mode);
            timer.setRate(0.01);
            timer.setTaskRepeat(3);
            timer.setStartDelay(0.5);
            timer.start();
            // No line has printed yet because the 0.5 s StartDelay holds back the first TimerFcn,
            // and timer() sets no StartFcn.
            waitForHost();
            assertEquals(name, 0, lines(name).size());

            awaitLines(name + " StopFcn", 1);
            String run = name + " TimerFcn: @tick";
            // TasksToExecute 3 gives exactly three TimerFcn lines before the single StopFcn line.
            assertEquals(Arrays.asList(run, run, run, name + " StopFcn: disp('stop')"), lines(name));
            assertEquals(3.0, timer.getTasksExecuted(), 0);
            // After three runs the average and instant periods are expected to be numbers, not
            // NaN.
            assertFalse(Double.isNaN(timer.getAverageRate()));
            assertFalse(Double.isNaN(timer.getInstantRate()));
        }
    }

    @Test
    public void aZeroPeriodStillLeavesTheSchedulerFree() throws Exception {
        TimerTask timer = timer("zero", "@tick");
        final MWCallback callback = new MWCallback("TimerFcn", e -> {}, MatlabMCRFactory.getForCurrentMCR());
        callback.setCallbackFcn(value("@tick"));
        callback.setOverrateAction(MWCallback.OVERRATE_DROP);
        callback.setEnabled(true);
        final MWCallbackScheduler scheduler = new MWCallbackScheduler();
        // The callback is put directly on a private scheduler with zeros for the last two
        // arguments, so TimerTask's checks on Period do not apply.
        scheduler.schedule(timer, callback, 0, 0);
        // Two TimerFcn lines show the callback keeps firing.
        awaitLines("zero TimerFcn", 2);

        // removeCallback runs on its own thread with a 10 s join, so a scheduler that never lets
        // go fails the test instead of hanging it.
        Thread remove = new Thread(() -> scheduler.removeCallback(callback));
        remove.start();
        remove.join(10000);
        assertFalse(remove.isAlive());
        scheduler.dispose();
        callback.dispose();
    }

    @Test
    public void stopEndsRunsAndTheTimerStartsAgain() throws Exception {
        TimerTask timer = timer("stopped", "disp('tick')");
        timer.setMode(TimerTask.MODE_FIXEDRATE);
        timer.setRate(0.01);
        timer.start();
        // Two runs show the repeating timer is live before stop.
        awaitLines("stopped TimerFcn", 2);
        timer.stop();

        awaitLines("stopped StopFcn", 1);
        // The extra drain lets any TimerFcn queued before stop print, so the last line checked
        // really is the last.
        waitForHost();
        List<String> lines = lines("stopped");
        assertEquals("stopped StopFcn: disp('stop')", lines.get(lines.size() - 1));
        assertEquals(1, lines("stopped StopFcn").size());
        assertEquals(0, timer.isRunning());

        timer.start();
        // The restarted timer must push the TimerFcn count up to the earlier count of all lines;
        // for example, 3 ticks plus 1 StopFcn means reaching 4 TimerFcn lines, which needs at
        // least one new run.
        assertTrue(awaitLines("stopped TimerFcn", lines.size()).size() >= lines.size());
        assertEquals(1, timer.isRunning());
    }

    @Test
    public void busyModeDecidesWhatHappensWhileTheHostIsBusy() throws Exception {
        TimerTask drop = timer("drop", "@tick");
        TimerTask queue = timer("queue", "@tick");
        TimerTask error = timer("error", "@tick");
        // timers holds exactly the three made above, so all three get the same mode and period.
        for (TimerTask timer : timers) {
            timer.setMode(TimerTask.MODE_FIXEDRATE);
            timer.setRate(0.01);
        }
        drop.setOverrateAction(MWCallback.OVERRATE_DROP);
        queue.setOverrateAction(MWCallback.OVERRATE_QUEUE);
        error.setOverrateAction(MWCallback.OVERRATE_ERROR);
        // The three busy periods run one after another, and each ends by queuing the stop of its
        // timer behind the ticks that gathered meanwhile.
        busyHost(stop(drop));
        busyHost(stop(queue));
        busyHost(stop(error));
        drop.start();
        queue.start();
        error.start();

        awaitLines("drop StopFcn", 1);
        awaitLines("queue StopFcn", 1);
        // With drop, ticks arriving while one is still waiting are discarded, leaving one run;
        // with queue, the waiting ticks all run.
        assertEquals(1, lines("drop TimerFcn").size());
        assertTrue(lines("queue TimerFcn").size() > 1);
        awaitLines("error ErrorFcn", 1);
        // With error, the overlap stops the timer before any TimerFcn line prints, and StopFcn
        // prints before ErrorFcn receives the overlap message and ID.
        assertEquals(Arrays.asList("error StopFcn: disp('stop')", "error ErrorFcn: @onError | " + OVERLAP
                + " | MATLAB:timer:timerfcnoverlap"), lines("error"));
    }

    @Test
    public void errorsStopTheTimerAndReachErrorFcn() throws Exception {
        TimerTask timer = timer("failing", "error('boom')");
        timer.start();
        // error('boom') makes the host's timercb throw; its text reaches ErrorFcn with the ID
        // MATLAB:timer:errorcallingtimercb, and the timer stops.
        assertEquals(Arrays.asList("failing ErrorFcn: @onError | boom | MATLAB:timer:errorcallingtimercb"),
                awaitLines("failing ErrorFcn", 1));
        assertEquals(1, lines("failing StopFcn").size());
        assertEquals(0, timer.isRunning());

        timer.setTimerFcn(value("disp('tick')"));
        timer.setMode(TimerTask.MODE_FIXEDRATE);
        timer.setRate(0.01);
        timer.start();
        awaitLines("failing TimerFcn", 2);
        // Like a failing TimerFcn, a host error reported through callErrorFcn stops the running
        // timer, which gives the second StopFcn line.
        timer.callErrorFcn("host failed", "HOST:failed");
        assertEquals("failing ErrorFcn: @onError | host failed | HOST:failed", awaitLines("failing ErrorFcn", 2).get(1));
        assertEquals(2, awaitLines("failing StopFcn", 2).size());
        assertEquals(0, timer.isRunning());
    }

    @Test
    public void propertiesRefuseValuesOutOfRange() throws Exception {
        final TimerTask timer = timer("rules", "");
        // 0.0004 s is below the 1 ms floor, and 3e6 is above the limit that the message states.
        assertRefused("Cannot set Period property to be less than 0.001 seconds", () -> timer.setRate(0.0004));
        assertRefused("Period property cannot be set.  Period is limited to values less than\n2.1474e+006", () -> timer.setRate(3e6));
        assertRefused("StartDelay cannot be less than zero", () -> timer.setStartDelay(-1));
        // 0.5 counts as less than one.
        assertRefused("TasksToExecute cannot be less than one", () -> timer.setTaskRepeat(0.5));
        assertRefused("TasksToExecute property cannot be set.  TasksToExecute is limited to Inf or\nless than 9.2233e+018",
                () -> timer.setTaskRepeat(1e19));
        // Infinity is allowed for TasksToExecute and reads back unchanged.
        timer.setTaskRepeat(Double.POSITIVE_INFINITY);
        assertEquals(Double.POSITIVE_INFINITY, timer.getTaskRepeat(), 0);

        // 0.0015 is rounded to whole milliseconds, giving 0.002, and a warning prints through the
        // host's warning function.
        timer.setRate(0.0015);
        assertEquals(Arrays.asList("Warning: Period property is limited to 1 millisecond precision.  Sub-millisecond precision will be ignored."),
                lines("Warning"));
        assertEquals(0.002, timer.getRate(), 0);

        String badCallback = " callback must be set to a string, a function handle, or a\n1-by-N cell array.  The first element of the 1-by-N cell array must be\nthe callback function name or handle";
        // A 2-by-3 char array is not a 1-by-N string, so it is refused.
        assertRefused("TimerFcn" + badCallback, () -> timer.setTimerFcn(new MLArrayRef(4, 2, 3, "abcdef")));
        // A cell whose first element is a number, not a name or a handle, is refused.
        assertRefused("StopFcn" + badCallback, () -> timer.setStopFcn(value("{1,@f}")));
        // timer was made with an empty TimerFcn, so start is refused.
        assertRefused("Cannot start timer without specifying a TimerFcn callback", timer::start);
        // A message ending in two periods loses one of them.
        assertEquals("trailing.", new TimerTaskException("trailing..").getMessage());
    }

    @Test
    public void runningTimerRefusesChanges() throws Exception {
        final TimerTask timer = timer("running", "disp('tick')");
        timer.setMode(TimerTask.MODE_FIXEDRATE);
        timer.start();
        // While the timer runs, these setters refuse; an empty TimerFcn is refused too.
        assertRefused("Period cannot be set while timer is running", () -> timer.setRate(2));
        assertRefused("StartDelay cannot be set while timer is running", () -> timer.setStartDelay(2));
        assertRefused("ExecutionMode cannot be set while timer is running", () -> timer.setMode(TimerTask.MODE_SINGLESHOT));
        assertRefused("BusyMode cannot be set while timer is running", () -> timer.setOverrateAction(MWCallback.OVERRATE_QUEUE));
        assertRefused("Cannot set a running timer's TimerFcn to empty", () -> timer.setTimerFcn(value("")));
        assertRefused("Cannot start timer because it is already running", timer::start);
        // The refusals left TimerFcn unchanged, written as a host literal with its quotes doubled.
        assertEquals("'disp(''tick'')'", timer.getTimerFcn().toString());
    }

    @Test
    public void asyncdeleteRunsDeleteFcnAndDisposingTheLastTimerEndsTheScheduler() throws Throwable {
        TimerTask timer = new TimerTask();
        timer.setName("deleted");
        timer.MakeDeleteFcn(value("{@cleanup, 1}"));
        // The scheduler's thread is captured, and the reference just taken is released so that
        // this test holds no reference of its own.
        Thread scheduler = MWCallbackScheduler.getScheduler().scheduleThread;
        MWCallbackScheduler.releaseScheduler();

        timer.Asyncdelete();
        waitForHost();
        // The cell's text prints back without the space, as {@cleanup,1}.
        assertEquals(Arrays.asList("deleted DeleteFcn: {@cleanup,1}"), lines("deleted"));
        timer.dispose();
        scheduler.join(10000);
        // Once the timer is disposed, the scheduler thread must end within the 10 s join.
        assertFalse(scheduler.isAlive());
    }

    @Test
    public void hostExitDisablesACallbackAndTellsItsListener() {
        final List<Integer> events = new ArrayList<Integer>();
        MWCallback callback = new MWCallback("TimerFcn", e -> events.add(e.getID()), MatlabMCRFactory.getForCurrentMCR());
        callback.setEnabled(true);
        // Event type 1 is the host's exit, which disables the callback.
        callback.matlabEvent(new MatlabEvent(1));
        assertFalse(callback.getEnabled());
        // Two state-change events reach the listener, across the enabling and the exit.
        assertEquals(Arrays.asList(MWCallback.stateChangeEvent, MWCallback.stateChangeEvent), events);
        callback.dispose();
    }
}
