// Engine stand-in: a campaign battle: the fleets on each side when it started and how much the
// player took part.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;

import java.util.ArrayList;
import java.util.List;

public class Battle implements BattleAPI {
	private final List<CampaignFleetAPI> sideOne, sideTwo;
	private final float playerInvolvementFraction;

	public Battle(List<CampaignFleetAPI> sideOne, List<CampaignFleetAPI> sideTwo, float playerInvolvementFraction) {
		this.sideOne = new ArrayList<>(sideOne);
		this.sideTwo = new ArrayList<>(sideTwo);
		this.playerInvolvementFraction = playerInvolvementFraction;
	}

	@Override
	public boolean isPlayerInvolved() {
		return playerInvolvementFraction > 0;
	}

	@Override
	public float getPlayerInvolvementFraction() {
		return playerInvolvementFraction;
	}

	@Override
	public List<CampaignFleetAPI> getSnapshotSideOne() {
		return sideOne;
	}

	@Override
	public List<CampaignFleetAPI> getSnapshotSideTwo() {
		return sideTwo;
	}
}
