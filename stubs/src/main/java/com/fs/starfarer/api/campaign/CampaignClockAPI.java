// Host stand-in: the campaign clock.
package com.fs.starfarer.api.campaign;

public interface CampaignClockAPI {
	long getTimestamp();

	float getElapsedDaysSince(long timestamp);

	float convertToDays(float realSeconds);
}
