// Engine stand-in: the campaign clock. Timestamps are milliseconds of game time, a day lasting
// SECONDS_PER_DAY of the frame time the scripts are advanced by.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignClockAPI;

public class CampaignClock implements CampaignClockAPI {
	public static final float SECONDS_PER_DAY = 10f;
	private static final float MS_PER_DAY = 86400000f;
	/** A new game starts some years into the calendar, so no moment of play is timestamp 0 (the mod's "never"). */
	public static final long START = 3650L * 86400000L;
	private long timestamp = START;

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public float getElapsedDaysSince(long timestamp) {
		return (this.timestamp - timestamp) / MS_PER_DAY;
	}

	@Override
	public float convertToDays(float realSeconds) {
		return realSeconds / SECONDS_PER_DAY;
	}

	public float convertToSeconds(float days) {
		return days * SECONDS_PER_DAY;
	}

	/** Days since the game began. */
	public float getDay() {
		return (timestamp - START) / MS_PER_DAY;
	}

	public void advance(float days) {
		timestamp += (long) (days * MS_PER_DAY);
	}
}
