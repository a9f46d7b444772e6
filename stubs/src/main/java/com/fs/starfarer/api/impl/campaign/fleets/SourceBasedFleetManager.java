// Host stand-in: keeps between min and max fleets of a source alive while the player is within range of it.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.List;

public abstract class SourceBasedFleetManager implements EveryFrameScript, FleetEventListener {
	protected SectorEntityToken source;
	protected float thresholdLY;
	protected int minFleets;
	protected int maxFleets;
	protected float respawnDelay;
	protected float daysUntilRespawn;
	protected List<CampaignFleetAPI> fleets = new ArrayList<>();

	public SourceBasedFleetManager(SectorEntityToken source, float thresholdLY, int minFleets, int maxFleets, float respawnDelay) {
		this.source = source;
		this.thresholdLY = thresholdLY;
		this.minFleets = minFleets;
		this.maxFleets = maxFleets;
		this.respawnDelay = respawnDelay;
	}

	protected abstract CampaignFleetAPI spawnFleet();

	/** Tops up to minFleets at once, then adds one every respawnDelay days up to maxFleets, while the player is near. */
	@Override
	public void advance(float amount) {
		if (source == null) return;
		CampaignFleetAPI player = Global.getSector().getPlayerFleet();
		if (player == null || Misc.getDistanceLY(player, source) > thresholdLY) return;
		daysUntilRespawn -= Global.getSector().getClock().convertToDays(amount);
		while (fleets.size() < maxFleets && (fleets.size() < minFleets || daysUntilRespawn <= 0f)) {
			CampaignFleetAPI fleet = spawnFleet();
			if (fleet == null) break;
			fleet.addEventListener(this);
			fleets.add(fleet);
			daysUntilRespawn = respawnDelay;
		}
	}

	@Override
	public void reportFleetDespawnedToListener(CampaignFleetAPI fleet, CampaignEventListener.FleetDespawnReason reason, Object param) {
		fleets.remove(fleet);
	}

	@Override
	public void reportBattleOccurred(CampaignFleetAPI fleet, CampaignFleetAPI primaryWinner, BattleAPI battle) {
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
