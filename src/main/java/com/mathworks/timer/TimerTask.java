package com.mathworks.timer;

import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.types.MLArrayRef;

import java.io.Serializable;

/**
* <p>Upon construction, the callback objects are built up and the scheduler pointer
*    is obtained. When timerFcn.getEnabled() goes to false then the callback is
*    removed from the scheduler.
*
*/
public class TimerTask implements Serializable, MWCallback.MyActionListener {

   public static final int MODE_SINGLESHOT = 0;
   public static final int MODE_FIXEDSPACING = 1;
   public static final int MODE_FIXEDDELAY = 2;
   public static final int MODE_FIXEDRATE = 3;

   public static final int ERROR_NONE = 0;
   public static final int ERROR_OVERLAP = 1;
   public static final int ERROR_CALLBACK = 2;
   
   MLArrayRef userData = null;
   
   private String type = "timer";
   private String name = "timer-" + System.identityHashCode(this);
   private String tag = "";
   
   private MWCallback timerFcn;
   private MWCallback errorFcn;
   private MWCallback stopFcn;
   private MWCallback startFcn;
   private MWCallback deleteFcn;

   private int mode = MODE_SINGLESHOT;
   private int startDelay = 0;
   private int rate = 1000;
   private MatlabMCR fMatlabMCR;
   public TimerTask(){
		  fMatlabMCR = MatlabMCRFactory.getForCurrentMCR();
	   timerFcn = new MWCallback("TimerFcn", this,fMatlabMCR);
	   errorFcn = new MWCallback("ErrorFcn",fMatlabMCR);
	   stopFcn = new MWCallback("StopFcn", this,fMatlabMCR);
	   startFcn = new MWCallback("StartFcn", this,fMatlabMCR);
	   deleteFcn = new MWCallback("DeleteFcn", this,fMatlabMCR);
	   
	   scheduler = MWCallbackScheduler.getScheduler();   

	   // Configure default behaviors.
	   timerFcn.setOverrateAction( MWCallback.OVERRATE_DROP ); 
	   // A new timer is not running. DeleteFcn is enabled so Asyncdelete works without start().
	   timerFcn.setEnabled(false); 
	   deleteFcn.setEnabled(true);
	   
	   
   }
   
   /**
    * Every callback is disposed before its listener is detached and the field is cleared. After
    * this call, any method that touches a callback fails on null.
    */
   public void dispose() throws Throwable{
     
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
     
      // release the shared scheduler
      MWCallbackScheduler.releaseScheduler();
      
      // dispose userData.
      if (userData!=null)
         userData.dispose();
      
      userData = null;
      System.runFinalization();      
   }
   
   public MLArrayRef getTimerFcn(){
      return timerFcn.getCallbackFcn();
   }
   
   public void setTimerFcn(MLArrayRef callback) throws TimerTaskException{    
      // An empty TimerFcn is refused only while running. start() also refuses an empty TimerFcn,
      // so an empty one can never run.
      if (timerFcn.getEnabled() && callback.isEmpty())
         throw new TimerTaskException("Cannot set a running timer's TimerFcn to empty.");
      
      timerFcn.setCallbackFcn(callback);
   }
    
   public MLArrayRef getErrorFcn(){
      return errorFcn.getCallbackFcn();
   }
   
   public void setErrorFcn(MLArrayRef callback) throws TimerTaskException{
      errorFcn.setCallbackFcn(callback);
   }
    
   public MLArrayRef getStopFcn(){
      return stopFcn.getCallbackFcn();
   }
   
   public void setStopFcn(MLArrayRef callback) throws TimerTaskException{
      stopFcn.setCallbackFcn(callback);
   }
    
   public MLArrayRef getStartFcn(){
      return startFcn.getCallbackFcn();
   }
   
   public void setStartFcn(MLArrayRef callback) throws TimerTaskException{
      startFcn.setCallbackFcn(callback);
   }
    
   public void MakeDeleteFcn(MLArrayRef callback) throws TimerTaskException{
      deleteFcn.setCallbackFcn(callback);
   }
   
    
   public MLArrayRef getUserData(){
      return userData;
   }
   
   public void setUserData(MLArrayRef data){
      // dispose old before claiming to have new copy.
      if (userData!=null && userData!=data)
         userData.dispose();
      
      // The task takes ownership of data and disposes the previous value, unless the value
      // already held is passed again.
      userData = data;
   }
   
   /**
    * Get the name
    * @return the name
    */
   public String getName() {
      return name;
   }
   
   /**
    * Set the name
    * @param name the name to set
    */
   public void setName(String name) {
      this.name = name;
   }
   
   /**
    * Get the tag
    * @return the tag
    */
   public String getTag() {
      return tag;
   }
   
   /**
    * Set the tag
    * @param tag the tag to set
    */
   public void setTag(String tag) {
      this.tag = tag;
   }
   
   /**
    * Get the type
    * @return the type
    */
   public String getType() {
      return type;
   }
   
   /**
    * Visibility
    * <p>Property is for GUI control hiding from interactive command line or when a GUI
    *    callback is in executing.  The timerFcn and error messages are still displayed
    *    so this property is negligible.  
    */
   private boolean visibility = true;
   public int getVisibility() {
      return (visibility ? 1 : 0);
   }
   
   /**
    * @param visibility the visibility to set
    */
   public void setVisibility(int visibility) {
      // Only 1 counts as visible, and every other value hides.
      this.visibility = (visibility==1);
   }
   
   /**
    * @return the busyAction
    */
   public int getOverrateAction() {
      return timerFcn.getOverrateAction();
   }

   /**
    * @param busyAction the busyAction to set
    */
   public void setOverrateAction(int busyAction) throws TimerTaskException {
      if (timerFcn.getEnabled())
         throw new TimerTaskException("BusyMode cannot be set while timer is running.");
      
      timerFcn.setOverrateAction( busyAction );
   }

   /**
    * @return the mode
    */
   public int getMode() {
      return mode;
   }

   /**
    * @param mode the mode to set
    */
   public void setMode(int mode) throws TimerTaskException {
      if (timerFcn.getEnabled())
         throw new TimerTaskException("ExecutionMode cannot be set while timer is running.");
      
      this.mode = mode;
   }

   /**
    * @return the delay
    */
   public double getStartDelay() {
      // The value is held in milliseconds and returned in seconds.
      return startDelay / 1000.0;
   }
   
   private MWCallbackScheduler scheduler;
   public void callErrorFcn(String errMsg, String errId){
      errorFcn.asyncExecute( this, errMsg, errId );
      // ErrorFcn is only queued, so stop() usually takes effect before it runs.
      stop();
   }
   
   /**
    * @param startDelay the startDelay to set
    */
   public void setStartDelay(double startDelay) throws TimerTaskException {
      if (timerFcn.getEnabled())
         throw new TimerTaskException("StartDelay cannot be set while timer is running.");
      
      // The value becomes an int millisecond count, so very large second values are rejected
      // before conversion.
      if (startDelay >= 2.14748375E06){
         throw new TimerTaskException( "StartDelay property cannot be set.  StartDelay is limited to values\nless than 2.1474e+006." );
      }
      
      int milliseconds = (int)Math.round(startDelay*1000.0);
      if (milliseconds < 0) {
         throw new TimerTaskException("StartDelay cannot be less than zero.");
      } else if (Math.abs(startDelay * 1000.0 - milliseconds) > milliseconds * 1.e-15) {
         final Object[] warningArgs = new Object[] {
            "MATLAB:TIMER:STARTDELAYPRECISION",
            "StartDelay property is limited to 1 millisecond precision.  Sub-millisecond precision will be ignored."};

         // A failure to show the warning is swallowed, and the rounded value is still stored.
         try {
			fMatlabMCR.mtFevalConsoleOutput("warning", warningArgs,0);
		} catch (Exception e) {
		}
      }  
         
      this.startDelay = milliseconds;
   }
   
   public double getRate() {
      return rate / 1000.0;
   }
   
   /**
    * This property provides the time, in seconds, between timer events. The default is 1.
    * @param rate The period to set
    */
   public void setRate(double rate) throws TimerTaskException {
      if (timerFcn.getEnabled())
         throw new TimerTaskException("Period cannot be set while timer is running.");
      
      if (rate >= 2.14748375E06){
         throw new TimerTaskException( "Period property cannot be set.  Period is limited to values less than\n2.1474e+006." );
      }
      
      int milliseconds = (int)Math.round(rate*1000.0);
      // Period has a 1 ms floor. An input of 0.0004 s rounds to 0 and is rejected, while 0.0005 s
      // rounds to 1 ms and is accepted with a precision warning.
      if (milliseconds < 1) {
         throw new TimerTaskException("Cannot set Period property to be less than 0.001 seconds.");
      } else if (Math.abs(rate * 1000.0 - milliseconds) > milliseconds * 1.e-15) {
         final Object[] warningArgs = new Object[] {
            "MATLAB:TIMER:RATEPRECISION",
            "Period property is limited to 1 millisecond precision.  Sub-millisecond precision will be ignored."};

         try {
			fMatlabMCR.mtFevalConsoleOutput("warning", warningArgs,0);
		} catch (Exception e) {
		}
      }    
      this.rate = milliseconds;
   }

   /**
    * @return the maxCallback
    */
   public double getTaskRepeat() {
      // A negative maximum is reported as unlimited.
      if (timerFcn.getMaxCallbacks()<0)
         return Double.POSITIVE_INFINITY;
      else
         return timerFcn.getMaxCallbacks();
   }
   

   /**
    * Infinity means no limit; other values are down cast to a long.
    * @param tasksToExecute the maxCallback to set
    */
   public void setTaskRepeat(double tasksToExecute) throws TimerTaskException {
      if (tasksToExecute == Double.POSITIVE_INFINITY){
         // A negative maximum means no limit. getTaskRepeat maps any negative value back to
         // Infinity.
         timerFcn.setMaxCallbacks( -1L );
      } else if (tasksToExecute >= Long.MAX_VALUE) {
         throw new TimerTaskException( "TasksToExecute property cannot be set.  TasksToExecute is limited to Inf or\nless than 9.2233e+018." );
      } else if (!(tasksToExecute>=1)) {
         throw new TimerTaskException( "TasksToExecute cannot be less than one." );
      } else {
         // The cast truncates, so 2.7 becomes 2 executions.
         timerFcn.setMaxCallbacks( (long)tasksToExecute );
      }
   }

   /**
    * @return the TasksExecuted
    */
   public double getTasksExecuted() {
      return timerFcn.getCallbackCount();
   }
 
   
   
   private long lastRun;
   private long previousRun;
   private long firstRun;
   private int totalMarks;
   

   /**
    * @return the InstantRate, or NaN if invalid
    */
   public synchronized double getInstantRate() {
      // At least two marks are needed before an interval exists.
      if (totalMarks<2){
         return Double.NaN;
      }
      
      return (lastRun - previousRun) /1000.0;
   }


   /**
    * @return the AverageRate, or NaN if invalid
    */
   public synchronized double getAverageRate() {
      if (totalMarks<2){
         return Double.NaN;
      }
     
      // Marks at 0, 1000 and 2000 ms give (2000 − 0) / 2 / 1000 = 1.0 s. Two marks are the
      // minimum, since n marks span n − 1 intervals.
      return (double)(lastRun - firstRun) / (totalMarks-1) / 1000.0;
   }

   /**
    * States when the timer is running (ie 1)
    * <br>and when it is not running (ie 0).
    */
   public int isRunning(){
      return  bool2int( timerFcn.getEnabled() ); 
   }

   /**
    * Reset the first and last marks.  The mark stores the current time stamp.
    * 
    */
   public synchronized void resetMarks() {
      firstRun = 0L;
      lastRun = 0L;
      previousRun = 0L;
      totalMarks = 0;
   }


   public synchronized void markRunTime() {
      long now = System.currentTimeMillis();

      // Zero is the "no mark yet" value that resetMarks restores, so the first mark after a reset
      // becomes firstRun.
      if (firstRun == 0){
         firstRun = now;
      }
      
      previousRun=lastRun;
      lastRun = now;
      totalMarks += 1;
   }
   
   

   /**
    * Signal the timer to start
    * <br>
    * The startfcn callback is executed first, then the timerfcn callback is run
    * immediately or scheduled after the start delay.
    * @throws TimerTaskException 
    * 
    */  
   public void start() throws TimerTaskException{
      if (timerFcn.getEnabled()){
         throw new TimerTaskException("Cannot start timer because it is already running.");
      }
      
      if (timerFcn.isEmpty()){
         throw new TimerTaskException("Cannot start timer without specifying a TimerFcn callback.");
      }
      
      // Enabling first makes the setters that check getEnabled reject changes while the timer is
      // starting or running.
      timerFcn.setEnabled(true);
      errorFcn.setEnabled(true);
      startFcn.setEnabled(true);
      stopFcn.setEnabled(true);
      
      // reset records for timer
      timerFcn.resetCallbackCount();
      resetMarks(); 
      
      startFcn.asyncExecute(this);
      
      // Re-checked because the timer may have been disabled since it was enabled above, for
      // example by stop().
      if (timerFcn.getEnabled()){
         // A start delay below 1 ms can only be zero, because setStartDelay stores whole
         // milliseconds.
         if (startDelay<1){
            // without a start delay the timerFcn gets executed once right away.
            timerFcn.asyncExecute( this );
            
            // fixed rate schedules the following runs one period later.
            if (mode == MODE_FIXEDRATE)
               scheduler.schedule(this, timerFcn, rate, rate);
         } else {              
            // the first shot requires the start delay.
            if (mode == MODE_FIXEDRATE)
               scheduler.schedule(this, timerFcn, startDelay, rate);
            else 
               scheduler.schedule(this, timerFcn, startDelay);

            // for the other modes, actionPerformed schedules the following runs.
         }
   
      }
      
      

   }
   
  /**
   * Stop will signal the execution of the timer callback to stop.
   */
  public void stop(){   
     timerFcn.setEnabled(false);
  }
     
   
   /**
    * This does not stop the timer.
    */
   public void Asyncdelete(){
      // run the DeleteFcn callback asynchronously
      deleteFcn.asyncExecute(this);
   }
   
   private int bool2int( boolean b ){
      return b ? 1 : 0;
   }



   public void actionPerformed(MWCallback.MyActionEvent event) {
     
      int eventID = event.getID();
      boolean isTimerFcn =event.getSource()==timerFcn;
   
      switch(eventID){
      case MWCallback.postfixEvent:
         if (isTimerFcn){
            // Single-shot mode, or a timer already disabled, ends here via stop(). Fixed-spacing
            // reschedules from this event.
            if (timerFcn.getEnabled() && mode != MODE_SINGLESHOT) {
               if (mode == MODE_FIXEDSPACING && timerFcn.getEnabled())
                  scheduler.schedule(this, timerFcn, rate );
            } else {
               stop();
            }
         }
         break;

      case MWCallback.prefixEvent:
         if (isTimerFcn){
            markRunTime();
            
            // Fixed-delay reschedules only after the run time has been recorded.
            if (mode == MODE_FIXEDDELAY && timerFcn.getEnabled()){
               scheduler.schedule(this, timerFcn, rate );
            }
         }
         break;


       
      case MWCallback.errorEvent:
        if (isTimerFcn){
             // the error message is carried in the action command
             errorFcn.asyncExecute( this, event.getActionCommand(), "MATLAB:timer:errorcallingtimercb" );
        }
        break;
        
        
       
      case MWCallback.busyEvent:
         if (isTimerFcn){
            errorFcn.asyncExecute( this, event.getActionCommand(), "MATLAB:timer:timerfcnoverlap" );
        }
         break;
     
      case MWCallback.stateChangeEvent:
         if (isTimerFcn){
            // Pending scheduled runs are removed and StopFcn is queued only once the TimerFcn is
            // disabled.
            if ( !timerFcn.getEnabled() ){ 
               // note that this command removes those tasks that have not been executed yet.
               scheduler.removeCallback( timerFcn );    
               stopFcn.asyncExecute( this );
            }
         }
         break;
     
    
       case MWCallback.dropEvent:
         if (isTimerFcn && (mode == MODE_FIXEDDELAY || mode == MODE_FIXEDSPACING)){
            if (timerFcn.getEnabled())
               // fixed-delay call back reset-up.
               scheduler.schedule(this, timerFcn, rate );
         }
         break;
      default:
        
        break;
      }
   }

}
