/*
 * Records two uptime readings that getDuration subtracts, so start must come before stop for a
 * meaningful result.
 */
package net.ixrivan.fensator.widget;

import android.os.SystemClock;

/**
 * Times a swipe: from start to stop, in milliseconds.
 */
public class SwipeTracker {
	private long startTime;
	private long stopTime;

	public final void start() {
		startTime = SystemClock.uptimeMillis();
	}

	public final void stop() {
		stopTime = SystemClock.uptimeMillis();
	}

	public final long getDuration() {
		return stopTime - startTime;
	}
}
