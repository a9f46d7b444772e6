// Host stand-in: the base of what makes a bar event, and how often and how long the bar offers it.
package com.fs.starfarer.api.impl.campaign.intel.bar.events;

import com.fs.starfarer.api.impl.campaign.intel.bar.PortsideBarEvent;

public abstract class BaseBarEventCreator {
	public abstract PortsideBarEvent createBarEvent();

	public float getBarEventFrequencyWeight() {
		return 10f;
	}

	public boolean isPriority() {
		return false;
	}

	public float getBarEventActiveDuration() {
		return 30f;
	}

	public float getBarEventTimeoutDuration() {
		return 30f;
	}

	public float getBarEventAcceptedTimeoutDuration() {
		return getBarEventTimeoutDuration();
	}
}
