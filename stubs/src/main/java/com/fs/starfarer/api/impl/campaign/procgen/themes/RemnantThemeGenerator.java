// Host stand-in: the host's remnant station setup; the stand-in's dialog needs no station config, so nothing is set.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public class RemnantThemeGenerator {
	public static void addRemnantStationInteractionConfig(CampaignFleetAPI fleet) {
	}
}
