/*
 * Calls the given Runnable on the main thread every 500 ms: start() posts tick, each tick runs the
 * toggle and reposts itself while running holds, and stop() clears running and drops the pending
 * tick.
 */
package com.BrimeVik.Joyce;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread every half second between start() and stop().
 */
public class BlinkTask
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable toggle;
	/**
	 * Set by start and cleared by stop; tick reposts itself only while it is true.
	 */
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			if (running)
			{
				toggle.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkTask(Runnable toggle)
	{
		this.toggle = toggle;
	}

	/** Starts the repeating toggle; a second start while running keeps one schedule. */
	public void start()
	{
		handler.removeCallbacks(tick);
		running = true;
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop()
	{
		running = false;
		handler.removeCallbacks(tick);
	}
}
