// Host stand-in: keeps a remnant fleet guarding its source in its system.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

public class RemnantAssignmentAI extends BaseAssignmentAI {
	protected StarSystemAPI system;
	protected SectorEntityToken source;

	public RemnantAssignmentAI(CampaignFleetAPI fleet, StarSystemAPI system, SectorEntityToken source) {
		this.fleet = fleet;
		this.system = system;
		this.source = source;
		giveInitialAssignments();
	}

	@Override
	protected void giveInitialAssignments() {
		pickNext();
	}

	@Override
	protected void pickNext() {
		// Only orbits the source, 30 days at a time; the game's version also patrols.
		fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, source, 30f);
	}
}
