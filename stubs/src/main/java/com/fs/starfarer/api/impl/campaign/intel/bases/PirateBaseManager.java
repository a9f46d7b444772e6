// Host stand-in: the host's pirate base manager; the mod shares its mark of systems recently used for a base.
package com.fs.starfarer.api.impl.campaign.intel.bases;

import com.fs.starfarer.api.campaign.StarSystemAPI;

public class PirateBaseManager {
	public static final String RECENTLY_USED_FOR_BASE = "$core_recentlyUsedForBase";

	/** Marks the system's center for 90 days. */
	public static void markRecentlyUsedForBase(StarSystemAPI system) {
		system.getCenter().getMemoryWithoutUpdate().set(RECENTLY_USED_FOR_BASE, true, 90f);
	}
}
