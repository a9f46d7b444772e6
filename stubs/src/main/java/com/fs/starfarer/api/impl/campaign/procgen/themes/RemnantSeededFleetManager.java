// Host stand-in: the host's remnant fleet setup; the stand-in marks the fleet aggressive (and dormant if asked) in its memory.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

import java.util.Random;

public class RemnantSeededFleetManager {
	public static void initRemnantFleetProperties(Random random, CampaignFleetAPI fleet, boolean dormant) {
		fleet.getMemoryWithoutUpdate().set("$cfai_makeAggressive", true);
		if (dormant) fleet.getMemoryWithoutUpdate().set("$dormant", true);
	}
}
