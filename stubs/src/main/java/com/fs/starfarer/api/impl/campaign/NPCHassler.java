// Host stand-in: a fleet script of the host that has the fleet pester the player in a system; the stand-in fleet does not.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;

public class NPCHassler implements EveryFrameScript {
	protected CampaignFleetAPI fleet;
	protected StarSystemAPI system;

	public NPCHassler(CampaignFleetAPI fleet, StarSystemAPI system) {
		this.fleet = fleet;
		this.system = system;
	}

	@Override
	public void advance(float amount) {
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public boolean runWhilePaused() {
		return false;
	}
}
