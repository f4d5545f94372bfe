/*
 * Keeps a single static USB accessory connection and moves bytes over it. A broadcast receiver
 * registered by Initialize opens the accessory on the custom attach action and closes it on
 * detach, and opens and closes are reported through the native accessoryConnectionChange callback.
 * Reads go through ReadBytes, which blocks on the shared lock object until an accessory is open
 * and then serves bytes from an internal chunk buffer. Writes are queued by WriteBytes and drained
 * by one background write thread, started on a successful open, which retries failed writes and
 * closes the accessory when they keep failing or stall. All connection state is static and guarded
 * by synchronized blocks on lock, whose notifyAll wakes readers waiting for a connection.
 */
package com.beldanix.onsight.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.RepeatingTaskThread;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class iODManager {

	private static final String TAG = iODManager.class.getSimpleName();
	private static final boolean VERBOSE = true;
	private static final boolean VERBOSE_WRITE = false;
	private static final boolean VERBOSE_READ = false;
	private static final boolean VERBOSE_CONNECTION = false;
	/**
	 * Limits for the write path: a write in progress longer than WRITE_MAX_TIME_MS makes
	 * WriteBytes close the accessory, the write thread makes up to WRITE_MAX_ATTEMPTS tries per
	 * buffer with WRITE_RETRY_DELAY_MS between them, and a queue above WRITE_QUEUE_SIZE_WARNING
	 * entries is logged.
	 */
	private static final int WRITE_MAX_TIME_MS = 1000;
	private static final int WRITE_RETRY_DELAY_MS = 100;
	private static final int WRITE_MAX_ATTEMPTS = 5;
	private static final int WRITE_QUEUE_SIZE_WARNING = 50;
	
	/**
	 * Only MANUFACTURER is compared, case-insensitively, when choosing which accessory to open.
	 */
	private static final String MANUFACTURER = "Beldanix";
	private static final String MODEL = "iOD";
	private static final String DESCRIPTION = "Onsight Hub";
	
	private static final String ACTION_USB_ACCESSORY_ATTACHED = "com.beldanix.onsight.ACCESSORY_ATTACHED";
	
	/**
	 * Used as a plain monitor with synchronized and wait/notifyAll rather than through lock() and
	 * unlock(); the static synchronized methods hold the class monitor first and then take this
	 * one.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	private static UsbManager mUsbManager = null;
	/**
	 * A non-null mAccessory is what IsAccessoryConnected reports; it is set only after both
	 * streams exist and is cleared on every close.
	 */
	private static UsbAccessory mAccessory = null;
	private static FileInputStream mInputStream = null;
	private static FileOutputStream mOutputStream = null;
	private static ParcelFileDescriptor mFileDescriptor = null;
	private static FileDescriptor mFd = null;
	
	/**
	 * Holds buffers waiting for the write thread; a zero-length buffer is never written and only
	 * wakes the thread after a close.
	 */
	private static LinkedBlockingQueue<byte[]> mWriteBufferQueue = new LinkedBlockingQueue<byte[]>();
	private static iODManagerWriteThread mWriteThread = new iODManagerWriteThread();
	
	/**
	 * Each refill reads at most BUFFER_LENGTH bytes into inputBuffer; iReadByteOffset is the next
	 * unread byte and iUsbBytesRead the count from the last read, so the two being equal means the
	 * chunk is used up. Both are reset to 0 on close.
	 */
	private static final int BUFFER_LENGTH = 65520;
	private static int iReadByteOffset = 0;
	private static int iUsbBytesRead = 0;
	private static byte[] inputBuffer = new byte[BUFFER_LENGTH];
	
	/**
	 * Called with true after an open made by the receiver or openAttachedAccessory, and with false
	 * at the end of every closeAccessory call.
	 */
	static native void accessoryConnectionChange(boolean connected);

	//========================================
	//   Start/stop
	//========================================
	//======================================== Initialize
	public static void Initialize() {
		// Must run before any open, since openAccessory and openAttachedAccessory use mUsbManager,
		// and the receiver must be registered for attach and detach broadcasts to reach it.
		iODManager.mUsbManager = (UsbManager)com.beldanix.onsight.supportclasses.Context.GetUsbService();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(ACTION_USB_ACCESSORY_ATTACHED);
		com.beldanix.onsight.supportclasses.Context.GetApplicationContext().registerReceiver(iODManager.mUsbReceiver, filter);
	}
	
	//======================================== Deinitialize
	public static void Deinitialize() {
		// Unregisters the receiver registered by Initialize; without a prior Initialize the
		// platform throws IllegalArgumentException.
		com.beldanix.onsight.supportclasses.Context.GetApplicationContext().unregisterReceiver(iODManager.mUsbReceiver);
	}
	
	//======================================== Broadcast receiver
	private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
	    		// An open connection is kept, and was reported when it opened.
	    		if (IsAccessoryConnected()) {
	    			return;
	    		}
	    		/*
	    		 * the accessory extra may be missing on some devices, so the previously
	    		 * known accessory is tried first and the extra is only the fallback.
	    		 */
	    		UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

	    		if( iODManager.mAccessory != null && openAccessory(mAccessory))
	    		{
	    			accessoryConnectionChange(true);
	    		}
	    		else
	    		{
		            // An extra from another manufacturer is only logged; a null extra passes this
		            // test and reaches openAccessory, which logs it and returns false.
		            if (accessory != null && !MANUFACTURER.equalsIgnoreCase(accessory.getManufacturer()))
		            {
		            	CLogger.Error(String.format("iODManager.onReceive: ignoring accessory from manufacturer %s", accessory.getManufacturer()));
		            }
		            else if (openAccessory(accessory))
		            {
		            	accessoryConnectionChange(true);	            		
		            }
	    		}
	        }
	        else if(UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
	        {
	        	// Closes whatever is open and reports a disconnection even when nothing was open.
	        	closeAccessory();
	        }
	    }
	};
	
	//========================================
	//======================================== Open/close
	private static synchronized boolean openAccessory(UsbAccessory accessory) {
		synchronized (lock) {
			try {
				if( accessory != null )
				{
					// An open file descriptor means a connection already exists, so the call
					// succeeds without reopening or touching the write thread.
					if( iODManager.mFileDescriptor != null ) {
						// already open
						return true;
					}
					// When this returns null nothing else is set and the method falls through to
					// log and return false.
					mFileDescriptor = mUsbManager.openAccessory(accessory);
					if( mFileDescriptor != null) {
						mFd = mFileDescriptor.getFileDescriptor();
						mInputStream = new FileInputStream(mFd);
						mOutputStream = new FileOutputStream(mFd);
						// Set last, so IsAccessoryConnected turns true only once both streams
						// exist.
						iODManager.mAccessory = accessory;
						// start the write thread if it is not already running
						if( !mWriteThread.isRunning() ) {
							// Cleared before starting so stale buffers, including the empty
							// wake-up left by an earlier close, are not sent on the new
							// connection.
							mWriteBufferQueue.clear();
							mWriteThread.start();
						}
						return true;
					} else {
						CLogger.Error("iODManager.openAccessory() -- Unable to open filestreams");
					}
				}
				else
				{
					CLogger.Error("iODManager.openAccessory: Null accessory passed in");
					return false;
				}
			}
			catch(IllegalArgumentException e)
			{
				CLogger.Error(String.format("iODManager.openAccessory: exception: %s", e.getMessage()));
				e.printStackTrace();
			}
			finally {
				// Runs on every exit path, waking ReadBytes callers blocked in lock.wait so they
				// recheck the connection.
				lock.notifyAll();
			}
		}
		CLogger.Error(String.format("--iODManager.openAccessory: failed to open, return false"));
		return false;
	}
	
	/**
	 * Scans the listed accessories and opens the first whose manufacturer matches, unless one is
	 * already connected; it returns whether an accessory is connected afterwards, and reports a
	 * connection change only when this call opened one, after leaving the lock.
	 */
	private static synchronized boolean openAttachedAccessory() {
		boolean bRet = false;
		boolean bOpenAccessory = false;
		synchronized(lock) {
			if( mUsbManager != null && !IsAccessoryConnected()) {
				UsbAccessory[] accessories = mUsbManager.getAccessoryList();
				if( accessories != null ) {
					for( UsbAccessory accessory : accessories )	{
						if( accessory.getManufacturer().equalsIgnoreCase(MANUFACTURER)) {
							if (openAccessory(accessory)) {
								bOpenAccessory = true;
								break;
							}
						}
					}
				}
			}
			bRet = IsAccessoryConnected();
		}
		if (bOpenAccessory && bRet) {
			accessoryConnectionChange(true);
		}
		return bRet;
	}

	/**
	 * Closes the descriptor, then clears every stream and the read cursor in finally so this
	 * happens even when close throws, wakes the write thread and readers, and reports the
	 * disconnection after leaving the lock.
	 */
	private static synchronized void closeAccessory() {
		synchronized(lock) {
			try {
				if (mFileDescriptor != null) {
					mFileDescriptor.close();
					mFileDescriptor = null;
				}
			} catch (IOException e) {
				CLogger.Error("iODManager.closeAccessory() -- failed to shut down filestreams correctly");
				e.printStackTrace();
			} finally {
				mAccessory = null;
				mFileDescriptor = null;
				mInputStream = null;
				mOutputStream = null;
				iReadByteOffset = 0;
				iUsbBytesRead = 0;
				
				// put an empty buffer on the queue to wake up the write thread
				try {
					// The write thread may be blocked in take(); this empty buffer unblocks it so
					// it sees the closed connection and stops.
					mWriteBufferQueue.put(new byte[0]);
				} catch( InterruptedException e ) {
					CLogger.Error(String.format("iODManager.closeAccessory: exception queueing empty buffer: %s", e.getMessage()));
				}
				
				lock.notifyAll();
			}
		}
		
		accessoryConnectionChange(false);
	}
	
	//========================================
	//======================================== Data transfer
	public static void WriteBytes(byte[] data) {
		// The stall check runs right after queueing: with a write started at 10000 ms and the put
		// finished at 11200 ms, 1200 exceeds WRITE_MAX_TIME_MS, so the accessory is closed once
		// the lock is released.
		boolean accessoryTaskTakingTooLong = false;
		
		synchronized( lock ) {
			// Data written while no accessory is open is dropped without error.
			if( iODManager.mOutputStream == null )
				return;
			
			try {
				mWriteBufferQueue.put(data);
				long afterPutTime = System.currentTimeMillis();
				
				long startTime = mWriteThread.getWriteStartTime();
				if( startTime > 0 && afterPutTime - startTime > WRITE_MAX_TIME_MS ) {
					accessoryTaskTakingTooLong = true;
					CLogger.Error(String.format("iODManager.WriteBytes[%d]: last write taking too long (%dms) close accessory",
							Thread.currentThread().getId(),
							afterPutTime - startTime));
				} else if( mWriteBufferQueue.size() > WRITE_QUEUE_SIZE_WARNING ) {
					// log at a sparse interval when > max
					if( mWriteBufferQueue.size() % 5 == 0) {
						CLogger.Warn(String.format("iODManager.WriteBytes[%d]: write buffer queue has grown to %d", Thread.currentThread().getId(), mWriteBufferQueue.size()));
					}
				}
			} catch(Exception e) {
				CLogger.Warn(String.format("iODManager.WriteBytes[%d]: exception putting %d bytes on queue: %s", Thread.currentThread().getId(), data.length, e.getMessage()));
			}
		}
		
		if( accessoryTaskTakingTooLong ) {
			// one of the USB calls in the write thread is taking too long
			// so shut it down...
			closeAccessory();
		}
	}
		
    /**
     * Fills buffer[0] to buffer[offset-1] and returns offset, or returns 0 after a failure that
     * closes the accessory; offset is the byte count, and the call blocks until an accessory is
     * connected.
     */
    public static int ReadBytes(byte[] buffer, int offset) {
        if( !iODManager.IsAccessoryConnected() ) {
        	synchronized(lock) {
        		while( !iODManager.IsAccessoryConnected() ) {
        			try {
        				// An interrupt is only logged; the loop keeps waiting until an open calls
        				// notifyAll and the connection check passes.
        				lock.wait();  // Always check the accessory state get up and retry
        			} catch(InterruptedException e) {
        				CLogger.Error("iODManager.ReadBytes: interrupted waiting for lock, exception: " + e.getMessage());
        			}
        		}
        	}
        }
    
		try
		{
			for (int i = 0; i < offset; i++) {
				// A fresh chunk is read only when the previous one is used up. Example: with
				// offset 10 and 4 unread bytes left, the first 4 come from the old chunk, one read
				// refills inputBuffer, and the other 6 come from it, leaving the rest for the next
				// call.
				if (iReadByteOffset == iUsbBytesRead) {
					iUsbBytesRead = mInputStream.read(inputBuffer, 0, BUFFER_LENGTH);
					iReadByteOffset = 0;
					// -1 is the end of the stream: the accessory is gone, and no data came.
					if (iUsbBytesRead < 0) {
						iUsbBytesRead = 0;
						throw new IOException("end of stream");
					}
				}
				
				buffer[i] = inputBuffer[iReadByteOffset++];
			}
		}
		catch (Exception e)
		{
			CLogger.Info("iODManager.ReadBytes: failed reading from accessory, exception: " + e.getMessage());
			e.printStackTrace();
			// Any read failure, the end of stream included, closes the accessory, which resets the
			// cursor and reports the disconnection.
			closeAccessory();
			return 0;
		}
        
        return offset;
    }

    //========================================
	//   Helpers
	//========================================
	//======================================== IsAccessoryConnected
    public static boolean IsAccessoryConnected() {
    	boolean bRet = false;
    	synchronized(lock) {
    		if( iODManager.mAccessory != null ) {
    			bRet = true;
    		}
    	}
    	
		return bRet;
    }

    //========================================
	//   Private classes
	//========================================
	//======================================== iODManagerWriteThread
	private static class iODManagerWriteThread extends RepeatingTaskThread {
		
		/**
		 * Nonzero only while outputStream.write is in progress; WriteBytes compares it with the
		 * current time to detect a stalled write.
		 */
		long writeStartTime = 0;
		
		public iODManagerWriteThread() {
			super("iODManagerWriteThread");
		}

		@Override
		protected void doTask() {
			try {
				// wait for the item to be available
				byte[] buffer = iODManager.mWriteBufferQueue.take();
				boolean bRet = false;
				for( int i = 0; i < WRITE_MAX_ATTEMPTS && !bRet; i++ ) {
					try {
						FileOutputStream outputStream;
						synchronized(lock) {
							if( !iODManager.IsAccessoryConnected() ) {
								// With no accessory the buffer is dropped and mRunning cleared;
								// openAccessory starts the thread again when isRunning reports it
								// is not running.
								mRunning = false;
								return;
							}
							// Taken with the check, so a close after it fails this write
							// attempt instead of finding no stream.
							outputStream = iODManager.mOutputStream;
						}
						if( buffer.length > 0 ) {
							setWriteStartTime(System.currentTimeMillis());

							outputStream.write(buffer);
							bRet = true; // break out of for loop
						} else {
							// an empty buffer is the wake-up queued by closeAccessory()
							return;
						}
					} catch( IOException e ) {
						bRet = false;
						
						try {
							// A failed attempt waits WRITE_RETRY_DELAY_MS before the next try, so
							// five failures spend about 500 ms sleeping.
							Thread.sleep(WRITE_RETRY_DELAY_MS);
						} catch( InterruptedException ie ) {
							CLogger.Warn(String.format("%s[%d]: exception waiting before next write attempt", mName, Thread.currentThread().getId()));
							bRet = false;
						}
					}
					// Reset after every attempt so WriteBytes never measures against a write that
					// has finished.
					setWriteStartTime(0);
				}
				
				if( !bRet ) {
					// all write attempts failed
					CLogger.Warn(String.format("%s[%d]: failed to write to stream, close accessory", mName, Thread.currentThread().getId()));
					// Reached only after all WRITE_MAX_ATTEMPTS attempts failed.
					iODManager.closeAccessory();
				}
			} catch( InterruptedException e ) {
				// exception raised by mWriteBufferQueue.take()
				CLogger.Error(String.format("%s[%d]: interrupted exception accessing buffer list: %s", mName, Thread.currentThread().getId(), e.getMessage()));
			} catch (Exception e)  {			
				// Any other exception from the write attempts closes the accessory as well.
				iODManager.closeAccessory();				
			}
		}

		@Override
		protected void onStart() {
			setWriteStartTime(0);
		}
		
		@Override
		protected void onStop() {
			// clean up any still pending payloads on the buffer list
			iODManager.mWriteBufferQueue.clear();
		}
		
		public long getWriteStartTime() {
			long startTime = 0;
			synchronized(iODManager.lock) {
				startTime = writeStartTime;
			}
			return startTime;
		}

		private void setWriteStartTime(long writeStartTime) {
			synchronized(iODManager.lock) {
				this.writeStartTime = writeStartTime;
			}
		}
	}
}
