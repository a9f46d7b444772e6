// Host stand-in: the base of a cause of a hostile activity factor.
package com.fs.starfarer.api.impl.campaign.intel.events;

public class BaseHostileActivityCause2 {
	protected HostileActivityEventIntel intel;

	public BaseHostileActivityCause2(HostileActivityEventIntel intel) {
		this.intel = intel;
	}
}
