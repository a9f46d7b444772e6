// Host stand-in: the intel of the hostile activity against the player's colonies, made of factors and their causes.
package com.fs.starfarer.api.impl.campaign.intel.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostileActivityEventIntel extends BaseIntelPlugin {
	protected final Map<BaseHostileActivityFactor, BaseHostileActivityCause2> activities = new LinkedHashMap<>();

	/** The one in the player's intel, or null. */
	public static HostileActivityEventIntel get() {
		List<IntelInfoPlugin> intel = Global.getSector().getIntelManager().getIntel(HostileActivityEventIntel.class);
		return intel.isEmpty() ? null : (HostileActivityEventIntel) intel.get(0);
	}

	public void addActivity(BaseHostileActivityFactor factor, BaseHostileActivityCause2 cause) {
		activities.put(factor, cause);
	}
}
