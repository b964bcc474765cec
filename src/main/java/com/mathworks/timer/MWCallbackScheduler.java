package com.mathworks.timer;

import java.util.Date;
import java.util.Vector;

// this class maintains a schedule of events to be
// run at different times pointing to MWCallback objects
// to be run at this time
public class MWCallbackScheduler implements Runnable {
	
	
	// thread object for running/sleeping when waiting for the next execution event
	Thread scheduleThread = null;
	// set to false to shutdown the thread.
	private boolean schedulerActive = false;
	
	// this is the list of timer objects on the schedule, in the order
	// they were scheduled
	Vector callbackList = new Vector();
	
	// the class to store the scheduled tasks
	// we need this so we can hold the object to execute
	// with pointers to the class at execute time
	public class ScheduledTask
	{
	    public TimerTask timer;
	    private MWCallback _callback;
	    private Date _nextRunTime;
	    private long _period;
	    private boolean _repeat;
	    
	    ScheduledTask(TimerTask tt, MWCallback tc, Date nextRunTime, long period, boolean repeat) {
	        _callback = tc;
	        _nextRunTime = nextRunTime;
	        _period = period;
	        _repeat = repeat;
	        timer = tt;
	    }
	
	    public Date getTime() { return _nextRunTime; }
	    public void setTime(Date nrt) { _nextRunTime = nrt; }
	    public boolean getRepeat() { return _repeat; }
	    public long getPeriod() { return _period; }
	    public MWCallback getCallback() { return _callback; }
	}
	
	public MWCallbackScheduler()
	{
	    schedulerActive = true;
	    scheduleThread = new Thread(this);
	    scheduleThread.start();
	}
	
	public void dispose()
	{
	    schedulerActive = false;
	    // Wakes the sleeping thread so the loop sees the cleared flag and ends.
	    scheduleThread.interrupt();
	}
	
	private static MWCallbackScheduler scheduler = null;
	static int references = 0;

    /**
     * Reference counted: each getScheduler needs one releaseScheduler. The last release clears all
     * tasks and stops the thread.
     */
    public static synchronized MWCallbackScheduler getScheduler()
    {
        if(scheduler==null)
            scheduler = new MWCallbackScheduler();
            
        references++;
        return scheduler;
    }
    
    public static synchronized void releaseScheduler()
    {
        if(references>0)
            references--;
            
        if(references==0 && scheduler!=null)
        {
            scheduler.removeAll();
            scheduler.dispose();
            scheduler = null;
        }
    }
	
	public void schedule(TimerTask timer, MWCallback tc, Date time)
	{
	    schedule(new ScheduledTask(timer,tc,time,0,false));
	}
	
	public void schedule(TimerTask timer, MWCallback tc, long delay)
	{
	    Date time = new Date();
	    // Due delay milliseconds from now.
	    time.setTime(time.getTime() + delay);
	    schedule(new ScheduledTask(timer,tc,time,0,false));
	}
	
	public void schedule(TimerTask timer, MWCallback tc, long delay, long period)
	{
	    Date time = new Date();
	    time.setTime(time.getTime() + delay);
	    schedule(new ScheduledTask(timer,tc,time,period,true));
	}
	
	public void schedule(TimerTask timer, MWCallback tc, Date time, long period)
	{
	    schedule(new ScheduledTask(timer,tc,time,period,true));
	}
	
	
	private synchronized void schedule(ScheduledTask tt)
	{
	    // add the timerTask to the schedule list and 
	    // wake up the scheduler thread so it can check.
	    callbackList.add(tt);
	    // Interrupting the sleep makes run recompute its wait at once, so a task due sooner than
	    // the current wait is not delayed.
	    scheduleThread.interrupt();
	}
	
	// run the tasks that are due and return the time
	// of the next scheduled execution
	private synchronized long checkSchedule()
	{
	    long nextCall = Long.MAX_VALUE;
	    
	    for(int i = 0; i < callbackList.size(); i++)
	    {
	        // Read per task, since each callback dispatch takes time during the pass.
	        Date now = new Date();
	        ScheduledTask st = getScheduledTask(i);
	        
	        if(st != null)
	        {
		        if(now.before(st.getTime()))
		        {
		            // check if we need to wake up sooner than planned
		            if(nextCall > st.getTime().getTime())
		                nextCall = st.getTime().getTime();
		            
		            continue;
		        }

		        st.getCallback().asyncExecute(st.timer);

                // The stored Date is advanced in place, so a Date handed to a repeating schedule
                // call is changed by the scheduler. A period under 1 ms advances it by 1 ms.
                if(st.getRepeat())
                    st.getTime().setTime(st.getTime().getTime() + Math.max(st.getPeriod(), 1));
                else
                    callbackList.remove(st);
                    
                // Revisits the same index. A removed task shifts the next one here. A repeating
                // task is checked again, so missed periods fire in one pass. With period 1000 ms
                // and a time 2500 ms past, it fires three times and ends 500 ms ahead.
                i--;
            }
        }
        
        return nextCall;
	}
	
	// get the scheduledTask object
	private ScheduledTask getScheduledTask(int location)
	{
	    // if the object exists, return it, else return null.
	    if(callbackList.size() > location)
        {
	        return (ScheduledTask)callbackList.elementAt(location);
        }
            
	    return null;
	}
	
	public synchronized void removeCallback(MWCallback tc)
	{
	    // go through the list removing all references
	    for(int i = 0; i < callbackList.size(); i++)
	    {
	        if(getScheduledTask(i).getCallback() == tc)
	        {
	            callbackList.remove(i);
	            // Steps back because removal shifts the next task into this index.
	            i--;
	        }
	    }
	}
	
	private synchronized void removeAll()
	{
	    callbackList.clear();
	}
	
	// main scheduler
	public void run() {
	    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    
	    // With no tasks checkSchedule returns Long.MAX_VALUE, so the computed wait is huge and the
	    // cap below turns it into a one-second poll.
	    while(schedulerActive)
	    {
	        // check if time to fire off any callbacks
	        long nextSchedule = checkSchedule() - System.currentTimeMillis();
	        
	        // if there's another callback then sleep until it's time
	        if(nextSchedule > 0)
	        {
	            // Waits over 1,000,000 ms are cut to 1000 ms, not to the limit; the loop then
	            // simply checks again.
	            try
                {
	                // make sure scheduling does not go way too far in the future
	                // if something goes awry
	                if(nextSchedule > 1000000)
	                    nextSchedule = 1000;
	                    
	                Thread.sleep(nextSchedule);
                }
                catch (InterruptedException ex) {}
	        }
	    }
	
	}
}
