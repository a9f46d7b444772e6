// Host stand-in: the base of one factor of the hostile activity intel.
package com.fs.starfarer.api.impl.campaign.intel.events;

public class BaseHostileActivityFactor {
	protected HostileActivityEventIntel intel;

	public BaseHostileActivityFactor(HostileActivityEventIntel intel) {
		this.intel = intel;
	}
}
