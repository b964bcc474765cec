/*
 * Holds one timer callback (a MATLAB string, cell array or function handle) and runs it on the
 * MATLAB thread through timercb. setCallbackFcn checks the value and sets callbackType. The
 * scheduler then calls asyncExecute, which applies the overrate rule and queues a callbackEvent
 * with fMatlabMCR.whenMatlabReady. That event's run later counts the call, invokes timercb and
 * reports prefix, error and postfix events to the registered MyActionListeners. callbacksPending
 * is shared by both sides: asyncExecute raises it, run lowers it, and setEnabled resets it.
 */
package com.mathworks.timer;

import com.mathworks.jmi.AutoConvertStringToMatlabChar;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabEvent;
import com.mathworks.jmi.MatlabListener;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.types.MLArrayRef;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Vector;

/*
 *  MWCallback
 *  MWCallback is used to store the callback information
 *  for an event.
 */
public class MWCallback implements Serializable, MatlabListener {
	// Timer object properties
	private boolean taskEnabled = false;
	
	//
	// Handling of overrate condition for 
	// TimerFcn & ErrorFcn
	//
	private int callbacksPending = 0;
	
	/**
	 * Counts callbacks that actually started running. It is incremented in callbackEvent.run, not
	 * when asyncExecute queues one.
	 */
	private long totalCallbacks = 0;
	
	/**
	 * run disables the callback when the count equals this value. With the default -1 it never
	 * matches, because the count starts at 0 and only grows. With 3, the callback is disabled
	 * right after its third run.
	 */
	private long maxCallbacks = -1;
	
	public long getMaxCallbacks() { return maxCallbacks; }
	
	public void setMaxCallbacks(long mc) { maxCallbacks = mc; }
	
	public void resetCallbackCount() { totalCallbacks = 0; }
	
	public void incCallbackCount() { ++totalCallbacks; }
	
	public long getCallbackCount() { return totalCallbacks; }
	
	//
	// Integer flag defining the three options:
	//
	// Drop
	//
	// If TimerFcn callback has not yet completed, then allow execution
	// of new callback to be dropped.
	//
	public static final int OVERRATE_DROP = 0;
	//
	// Queue
	//
	// If TimerFcn callback has not yet completed, then allow execution
	// of new callback to accumulate.
	//
	public static final int OVERRATE_QUEUE = 1;
	//
	// Error
	//
	// If TimerFcn callback has not yet completed, error is generated.
	//
	public static final int OVERRATE_ERROR = 2;
	//
	private int overrateAction = OVERRATE_QUEUE;
	
	public int getOverrateAction( ) { return overrateAction; }
	/**
	 * A value other than the three OVERRATE constants matches no case in asyncExecute, so it
	 * behaves like OVERRATE_QUEUE.
	 */
	public void setOverrateAction(int ovAction) { overrateAction = ovAction; }
	
	// callback type variable
	private static final int TYPE_UNDEF = 0;
	/**
	 * TYPE_EVAL is used for a string, which timercb gets without an event struct. TYPE_FEVAL is
	 * used for a cell or function handle, which also gets an EventStruct.
	 */
	private static final int TYPE_EVAL = 1;
	private static final int TYPE_FEVAL = 2;
	
	// variables needed for calling timercb
	private int callbackType = TYPE_UNDEF;  // type of callback
	private String callbackDescription = "Callback";
	private MLArrayRef callbackFcn = null;  // string, cell or func handle
	
	// variables to make remote callback calls
	private MatlabMCR   fMatlabMCR;
    public int getCallbacksPending() { return callbacksPending; }
    public MLArrayRef getCallbackFcn() { return callbackFcn; }
    // registered action listeners
    private Vector listeners = new Vector();
    protected MyActionListener actionListener;
	
    /**
     * Registers for MATLAB events so shutdown can disable the callback. dispose is what
     * unregisters it.
     */
    public MWCallback(MatlabMCR m) {
		fMatlabMCR = m;
		Matlab.addListener(this);
	}
	
	public MWCallback(String desc, MatlabMCR m) {
		this(m);
		callbackDescription = desc;
	}
    
    public MWCallback(String desc, MyActionListener l, MatlabMCR m) {
        this(desc, m);
        addActionListener(l);
	}

	
	
	/**
	 * Dispose.
	 */
	public void dispose() {
		// Once callbackFcn is null, both asyncExecute overloads return without queuing anything.
		fMatlabMCR = null;
        Matlab.removeListener(this);
		
		if (callbackFcn != null)
			callbackFcn.dispose();
		callbackFcn = null;
	}
	
	public boolean getEnabled() {
		return taskEnabled;
	}
	
	/**
	 * Acts only on a real change. Resetting callbacksPending lets a re-enabled timer start fresh.
	 * Events queued before a disable return early in run, so they never decrement it.
	 */
	public void setEnabled(boolean newEnabled){
		if (newEnabled != taskEnabled) {
			taskEnabled = newEnabled;
			callbacksPending = 0;
			notifyActionListeners( new MyActionEvent( this, stateChangeEvent, "stateChange" ) );
		}
	}
	
	/** 
	 * Check if this config is empty.
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
	    return callbackType == TYPE_UNDEF;
	}
	
	/**
	 * Set callback function
	 * 
	 * @param callbackFcn - callback
	 */
	public void setCallbackFcn(MLArrayRef callbackFcn) 
	        throws TimerTaskException {
	    
	    // Null clears the callback and disposes the previous one, so isEmpty becomes true.
	    if (callbackFcn == null) {
	        if (this.callbackFcn != null) this.callbackFcn.dispose();
	        this.callbackFcn = callbackFcn;
        	callbackType = TYPE_UNDEF;
	    }
	    else {
	        int type = callbackFcn.getType();
	        // An empty array such as '' or {} also clears the callback rather than raising an
	        // error. The empty ref is still stored, so a later replace or dispose frees it.
	        if ((callbackFcn.getM() == 0) || (callbackFcn.getN() == 0)) {
	           if (this.callbackFcn != null) this.callbackFcn.dispose();
	           this.callbackFcn = callbackFcn;
	           callbackType = TYPE_UNDEF;
	        }
	        else {
		        // Only a 1-by-N row is accepted. On any rejection the incoming ref is disposed and
		        // the previous callback stays in place.
		        if (callbackFcn.getM() != 1) {
		            callbackFcn.dispose();
		            throw new TimerTaskException(callbackDescription + " callback must be set " + 
			            "to a string, a function handle, or a" + "\n" + 
		                "1-by-N cell array.  The first element of the 1-by-N cell array must be" + 
		                "\n" + "the callback function name or handle.");
		        }
			    switch (type) {
		            case 1: // cell
		                // The first cell element must be a string or a function handle. For
		                // example, {'myfun', 1, 2} passes and {1, 'myfun'} throws.
		                MLArrayRef firstElement = (MLArrayRef)callbackFcn.cellInfoAt(0);
				        if (firstElement.getType() != 4 && firstElement.getType() != 16) {
					        callbackFcn.dispose(); 				        
				            throw new TimerTaskException(callbackDescription + " callback must be set to a string, a function handle, or a" +
										"\n" +
										"1-by-N cell array.  The first element of the 1-by-N cell array must be" + "\n" +
										"the callback function name or handle.");
				        }
				        // a valid cell is handled like a function handle
		            case 16: // function handle
		                if (this.callbackFcn != null) this.callbackFcn.dispose();
		                this.callbackFcn = callbackFcn;
		                callbackType = TYPE_FEVAL;
		                break;
		            case 4: // string
		                if (this.callbackFcn != null) this.callbackFcn.dispose();
		                this.callbackFcn = callbackFcn;
		                callbackType = TYPE_EVAL;
		                break;
		        	default: 
		        	    callbackFcn.dispose();
		            	throw new TimerTaskException(callbackDescription + " callback must be set to a string, a function handle, or a" +
										"\n" +
										"1-by-N cell array.  The first element of the 1-by-N cell array must be" + "\n" +
										"the callback function name or handle.");
	       	    }
	        }
	    }
	}
	
	public void sendInterrupt() 
	{
	    fMatlabMCR.interrupt();
	}
	
	/**
	 * With OVERRATE_DROP, a call arriving while callbacksPending is 2 is dropped. With
	 * OVERRATE_QUEUE the same call raises the count to 3.
	 */
	public void asyncExecute(TimerTask tt){
        if(callbackFcn!=null && callbackType!=TYPE_UNDEF){
            switch ( overrateAction ) 
            {
                case OVERRATE_DROP:
                    // if callbacks pending then drop this callback
                    if ( callbacksPending > 0 )
                    {
                        // Returning before the increment means a dropped call is neither pending
                        // nor counted.
                        notifyActionListeners( new MyActionEvent( this, dropEvent, "drop" ) );
                        return;
                        // get out of here now!
                    }
                    
                    break;

                case OVERRATE_QUEUE:
                    break;

                case OVERRATE_ERROR:
                    // if callbacks pending then error this callback
                    if ( callbacksPending > 0 )
                    {
                        // callbacks pending so error
                        setEnabled(false);
                        // The callback is disabled before the listeners hear of it, so a busy
                        // listener already sees getEnabled() false.
                        notifyActionListeners( new MyActionEvent( this, busyEvent, "Cannot execute TimerFcn due to previous TimerFcn callback not yet completed." ) );
                        return;
                    }
                    
                    break;
            }
            
            
            // run decrements this when a queued call begins, not when it ends. So a value above
            // zero means some queued call has not yet started.
            callbacksPending++;

            if( callbackType==TYPE_EVAL )
            {
                // The string form passes three arguments to timercb: task, description and
                // callback.
                fMatlabMCR.whenMatlabReady(new callbackEvent(this, tt, callbackFcn));
            }
            else
            {
                fMatlabMCR.whenMatlabReady(new callbackEvent(this, tt, callbackFcn, new EventStruct(callbackDescription, clockVector())));
            }
        }
    }
    
    /**
     * This error-report variant skips the overrate check and does not touch callbacksPending. Its
     * event struct carries the message and message ID as well as the time.
     */
    public void asyncExecute(TimerTask tt, String message, String messageID)
    {
        if(callbackFcn!=null && callbackType!=TYPE_UNDEF){
        	if( callbackType==TYPE_EVAL )
        	{
        	    fMatlabMCR.whenMatlabReady(new callbackEvent(this, tt, callbackFcn));
        	}
        	else
        	{
        	    fMatlabMCR.whenMatlabReady(new callbackEvent(this, tt, callbackFcn, new EventStruct(callbackDescription, clockVector(), message, messageID)));
        	}
    	}
    }
    
    /** notification function */
    public void matlabEvent(MatlabEvent evt){
        switch (evt.getEventType()){
            case 1: // MATLAB is shutting down
                setEnabled(false);
        }
    }
	
	public void addActionListener( MyActionListener listener )
	{
	    listeners.addElement(listener);
	}
	
	public void removeActionListener( MyActionListener listener )
	{
	    listeners.removeElement( listener );
	}

	/**
	 * Listeners are called synchronously on the caller's thread, in the order they were added. The
	 * size is read once, before the loop.
	 */
	public void notifyActionListeners( MyActionEvent event )
	{
	    int nListeners = listeners.size();

	    // Loop through the vector and call the actionPerformed method
	    // of each element...

	    for ( int i=0; i<nListeners; i++ )
	    {
	        ((MyActionListener)listeners.elementAt(i)).actionPerformed(event);
	    }
	}
	
	// current local time as a 1-by-6 vector:
	// year, month, day, hour, minute, seconds
	private static final double [][] clockVector(){
	    // Calendar.MONTH counts from 0, hence the +1. Milliseconds become a fraction of the
	    // seconds value, so 12 s and 345 ms gives 12.345.
	    double [][] timeVector = new double[1][6];
	    Calendar now = Calendar.getInstance();
	    
	    timeVector[0][0] = now.get(Calendar.YEAR);
	    timeVector[0][1] = now.get(Calendar.MONTH) + 1;
	    timeVector[0][2] = now.get(Calendar.DAY_OF_MONTH);
	    timeVector[0][3] = now.get(Calendar.HOUR_OF_DAY);
	    timeVector[0][4] = now.get(Calendar.MINUTE);
	    timeVector[0][5] = now.get(Calendar.SECOND) +
	                        now.get(Calendar.MILLISECOND) / 1000.0;
	    
	    return timeVector;
    }
	
    /**
     * These values become MyActionEvent IDs, so listeners tell prefix, postfix, error, busy,
     * state-change and drop events apart with getID().
     */
    public static final int postfixEvent = 1;
    public static final int prefixEvent = 2;
    public static final int errorEvent = 3;
    public static final int busyEvent = 4;
    public static final int stateChangeEvent = 5;
    public static final int dropEvent = 6;
    
    class MyActionEvent {
        public static final int ACTION_PERFORMED = 1;
        private Object m_source;
        private int m_id;
        private String m_command;
        
        private MyActionEvent(Object source, int id, String command ) {
            m_source = source;
            m_id = id;
            m_command = command;
        }
        public int getID() {
            return m_id;
        }
        public Object getSource() {
            return m_source;
        }
        public String getActionCommand() {
            return m_command;
        }
    }

    public interface MyActionListener
    {
        public void actionPerformed(MyActionEvent e);
    }

    /**
     * Type holds callbackDescription. Data holds either just the time vector or the time plus an
     * error message and ID.
     */
    protected class EventStruct implements AutoConvertStringToMatlabChar
    {
        public String Type;
        public Object Data;
        
        public EventStruct(String Type, double [][] time)
        {
            dataStruct ds = new dataStruct();
            ds.time = time;
            this.Type = Type;
            Data = ds;
        }
        
        public EventStruct(String Type, double [][] time, String message, String messageID)
        {
            errorDataStruct ds = new errorDataStruct();
            ds.time = time;
            ds.message = message;
            ds.messageID = messageID;
            this.Type = Type;
            Data = ds;
        }
        
        private class dataStruct
        {
            public double [][] time;
        }
        
        private class errorDataStruct extends dataStruct implements AutoConvertStringToMatlabChar
        {
            public String message;
            public String messageID;
        }
    }

    /**
     * rhs is the argument list for timercb: task, description, callback and, for TYPE_FEVAL, an
     * EventStruct.
     */
    protected class callbackEvent implements Runnable
    {
        MWCallback parent;
        TimerTask tt;
        Object[] rhs;

        public callbackEvent(MWCallback parent, TimerTask tt, MLArrayRef callback)
        {
            this.parent=parent;
            
            rhs = new Object[3];
            rhs[0] = tt;
            rhs[1] = this.parent.callbackDescription;
            rhs[2] = callback;
        }

        public callbackEvent(MWCallback parent, TimerTask tt, MLArrayRef callback, EventStruct es)
        {
            this.parent=parent;

			rhs = new Object[4];
			rhs[0] = tt;
			rhs[1] = this.parent.callbackDescription;
			rhs[2] = callback;
			rhs[3] = es;
        }

        public void run()
        {
            // The enabled flag is checked when the event runs, not when it is queued. So calls
            // queued before a disable are skipped and not counted.
            if(!parent.getEnabled())
                return;

            parent.incCallbackCount();
            // Decrementing before the call means the overrate check treats a running callback as
            // no longer pending.
            parent.callbacksPending--;
			parent.notifyActionListeners( new MyActionEvent( parent, prefixEvent, "prefix" ) );

            // run the callback through timercb (can throw exceptions)
            try
            {
                // If timercb throws, the catch disables the callback and sends errorEvent with the
                // exception message as its command.
                MatlabMCR.mtFevalConsoleOutput("timercb", rhs, 0 );
            }
            catch (Exception e)
            {
                // turn off timer object
                setEnabled(false);

                // notify the listeners that a callback error has occurred
                // and pass on the error message
                parent.notifyActionListeners( new MyActionEvent( parent, errorEvent, e.getMessage() ) );
            }
            
            // This is checked after the call, so the final run completes first. The count was
            // already incremented, so a run that threw still counts toward the limit.
            if (parent.getCallbackCount() == parent.getMaxCallbacks())
            {
            	setEnabled(false);            	
            }

            // Postfix is sent even after an error or after hitting the limit, so listeners always
            // see it after the prefix.
            parent.notifyActionListeners( new MyActionEvent( parent, postfixEvent, "postfix" ) );	
        }
    }
}
