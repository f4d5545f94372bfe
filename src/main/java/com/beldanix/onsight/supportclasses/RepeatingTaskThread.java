package com.beldanix.onsight.supportclasses;

/**
 * This abstract class provides everything a Runnable needs to continuously
 * run a task on its own thread.  Simply extend this class and override the doTask method to make some magic happen.
 */
public abstract class RepeatingTaskThread implements Runnable {
    
    private static final String TAG = "RepeatingTaskThread";
    
    private static final boolean VERBOSE = false;
    
    protected String mName = null;
    
    /**
     * Read by the worker thread without synchronization, so volatile: the loop sees stop()'s
     * write.
     */
    protected volatile boolean mRunning = false;
    private Thread mThread = null;
    
    public RepeatingTaskThread(String name) {
        super();
        mName = name;
    }
    
    /**
     * Only one thread per instance at a time; a second start() while running logs an error and
     * returns false.
     */
    public final synchronized boolean start() {
        if(mRunning) {
            CLogger.Error(mName + ": Error attempting to start: Already started");
            return false;
        }
        mRunning = true;
        mThread = new Thread(this);
        mThread.start();
        return true;
    }
    
    /**
     * Clears the run flag and optionally waits: 0 returns at once, a positive value waits at most
     * that many milliseconds, and a negative value waits until the thread ends.
     */
    public final synchronized void stop(int milliseconds) {
        if(!mRunning) {
            CLogger.Error(mName + ": Error attempting to stop: Already stopped");
            return;
        }
        // The loop finishes its current doTask before seeing this; a doTask that blocks delays
        // shutdown.
        mRunning = false;
        if(milliseconds == 0) {
            //Do nothing
        }
        else {
            try {
                if(milliseconds < 0)
                    milliseconds = 0;   //Join with 0 millis will wait forever until the thread termintates
                // Holds this object's lock while joining, so the worker cannot call synchronized
                // isRunning until the join returns.
                mThread.join(milliseconds);
            }
            catch (InterruptedException e) {
                CLogger.Error(mName + ": Attempting to join thread, failed with InterruptedException! " + e.toString());
            }
        }
        return;
    }
    
    public final synchronized boolean isRunning() {
        return mRunning;
    }
    
    @Override
    public final void run() {
        //Initialization
        onStart();
        
        //Task Loop
        while(mRunning) {
            // Called back to back with no pause; subclasses must block or sleep themselves to
            // avoid spinning.
            doTask();
        }
        
        //Cleanup
        onStop();
    }
    
    /**
     * Do Task is called repeatedly from the Thread's run method until 
     * its running flag is equal to false.
     */
    protected abstract void doTask();
    
    /**
     * Called when the thread is started, before doTask is called the first time.
     * Optionally override this function to provide an even handler which is called
     * once when the thread begins.
     */
    protected void onStart() {
    }
    
    /**
     * Called after the thread is stopped.
     * Optionally override this function to provide an even handler which is called
     * once when the thread terminates.
     */
    protected void onStop() {
    }
    
}
