/*
 * Paces encoder frames at a fixed rate: each post schedules this timer on the main thread for the
 * next ideal tick, and each run queues the encoder runnable on the GL thread unless stop was
 * called. The ideal time starts at construction and advances 1000/fps ms per post.
 */
package com.beldanix.onsight.core;

public class EncodeTimer implements Runnable {

	private AndroidRenderer  mAndroidRenderer      = null;
	private Runnable mEncoderRunnable     = null;
	private double   mIdealEncoderRenderTime = 0.0;
	private boolean  mRunning           = true;
	private int      mFps               = 0;


	public EncodeTimer (
		AndroidRenderer renderer,
		Runnable encoderRunnable,
		int fps
	) {
		mAndroidRenderer      = renderer;
		mEncoderRunnable     = encoderRunnable;
		mFps                = fps;
		mIdealEncoderRenderTime = System.currentTimeMillis();
	}


	public synchronized void post() {
		double currentTime       = System.currentTimeMillis();
		mIdealEncoderRenderTime += 1000.0f/mFps;

		// At 30 fps each post adds about 33.3 ms; if that tick is already past, the delay is 0 and
		// the schedule restarts from now rather than racing to catch up.
		long waitTime = (long)(mIdealEncoderRenderTime) - (long)currentTime;
		if (waitTime < 0) {
			waitTime                = 0;
			mIdealEncoderRenderTime = currentTime;
		}

		mAndroidRenderer.postOnMainThread(this, waitTime);
	}


	public synchronized void stop() {
		mRunning= false;
	}

	@Override
	public synchronized void run() {
		if (!mRunning) {
			return;
		}
	   // Queue to GL thread:
		mAndroidRenderer.queueEvent(mEncoderRunnable);
	}


}
