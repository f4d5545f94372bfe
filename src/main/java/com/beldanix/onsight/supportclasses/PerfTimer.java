/*
 * Measures the time between paired start and stop calls and logs the average, maximum and minimum
 * in milliseconds, at most about once per second. Each stop adds one interval to running totals.
 * After logging, the totals reset, so each log line covers only the calls since the previous one.
 */
package com.beldanix.onsight.supportclasses;

import android.util.Log;

/**
 * A very naive performance timer used for quick and dirty performance checks in the application.
 */
public final class PerfTimer
{
	private static final String TAG = "PerfTimer";
	
	private final long PRINT_INTERVAL_NS = 1000000000L;
	
	private long currentIntervalStart = 0;
	/**
	 * This holds the sum of intervals, not an average; it is divided by iterations only when
	 * printing.
	 */
	private long avgInterval = 0;
	private long maxInterval = 0;
	private long minInterval = Long.MAX_VALUE;
	private long lastPrint = 0;
	private int iterations = 0;
	private String name = "";
	
	public PerfTimer(String name)
	{
		this.name = name;
	}
	
	public void start()
	{
		currentIntervalStart = System.nanoTime();
	}
	
	public void stop()
	{
		++iterations;
		long now = System.nanoTime();
		long interval = (now - currentIntervalStart);
		if (interval < minInterval)
			minInterval = interval;
		if (interval > maxInterval)
			maxInterval = interval;
		avgInterval += (now - currentIntervalStart);
		
		if (now - lastPrint > PRINT_INTERVAL_NS)
		{
			// Integer division truncates to whole milliseconds: 45,000,000 ns over 3 iterations
			// logs avg 15, and intervals under 1 ms show as 0.
			Log.d(TAG, name + " " + TAG +": avg: " + (avgInterval / iterations / 1000000) + ", max: " + (maxInterval / 1000000) + ", min: " + (minInterval / 1000000) + ", iterations: " + iterations);
			iterations = 0;
			maxInterval = 0;
			minInterval = Long.MAX_VALUE;
			avgInterval = 0;
			lastPrint = now;
		}
	}
}
