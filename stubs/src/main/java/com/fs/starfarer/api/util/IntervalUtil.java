// Host stand-in: a timer that reports once each time a random interval between min and max has passed.
package com.fs.starfarer.api.util;

public class IntervalUtil {
	private final float minInterval;
	private final float maxInterval;
	private float interval;
	private float elapsed;
	private boolean elapsedLast;

	public IntervalUtil(float minInterval, float maxInterval) {
		this.minInterval = minInterval;
		this.maxInterval = maxInterval;
		interval = pickInterval();
	}

	private float pickInterval() {
		return minInterval + (maxInterval - minInterval) * (float) Math.random();
	}

	public void advance(float amount) {
		elapsedLast = false;
		elapsed += amount;
		if (elapsed >= interval) {
			elapsed -= interval;
			if (elapsed > interval) elapsed = 0f;
			interval = pickInterval();
			elapsedLast = true;
		}
	}

	/** True right after the advance call that completed an interval. */
	public boolean intervalElapsed() {
		return elapsedLast;
	}

	public float getIntervalDuration() {
		return interval;
	}
}
