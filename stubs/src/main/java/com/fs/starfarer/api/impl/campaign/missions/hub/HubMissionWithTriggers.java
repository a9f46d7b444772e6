// Host stand-in: the host's mission base; the mod uses its officer quality levels for fleets.
package com.fs.starfarer.api.impl.campaign.missions.hub;

public class HubMissionWithTriggers {
	public enum OfficerQuality {
		AI_BETA_OR_GAMMA
	}
}
