// Host stand-in: a fleet script that gives its fleet the next assignment whenever it has none.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;

public abstract class BaseAssignmentAI implements EveryFrameScript {
	protected CampaignFleetAPI fleet;

	protected abstract void giveInitialAssignments();

	protected abstract void pickNext();

	@Override
	public void advance(float amount) {
		if (fleet.getCurrentAssignment() == null) pickNext();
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
