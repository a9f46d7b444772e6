// Host stand-in: the intel of a group of fleets acting together (a raid); its listeners hear when it is aborted.
package com.fs.starfarer.api.impl.campaign.intel.group;

import com.fs.starfarer.api.impl.campaign.intel.BaseIntelPlugin;

public class FleetGroupIntel extends BaseIntelPlugin {
	public interface FGIEventListener {
		void reportFGIAborted(FleetGroupIntel intel);
	}
}
