// Host stand-in: what a fleet the factory makes should be.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.impl.campaign.missions.hub.HubMissionWithTriggers;

import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;

public class FleetParamsV3 {
	public MarketAPI source;
	public Vector2f locInHyper;
	public String factionId;
	public Float qualityOverride;
	public String fleetType;
	public float combatPts, freighterPts, tankerPts, transportPts, linerPts, utilityPts, qualityMod;
	public Random random;
	/** Variant ids the fleet gets. */
	public List<String> addShips;
	public Integer maxNumShips;
	public Integer averageSMods;
	public HubMissionWithTriggers.OfficerQuality aiCores;
	public boolean banPhaseShipsEtc;
	public boolean blockFallback;

	public FleetParamsV3(MarketAPI source, Vector2f locInHyper, String factionId, Float qualityOverride, String fleetType,
			float combatPts, float freighterPts, float tankerPts, float transportPts, float linerPts, float utilityPts, float qualityMod) {
		this.source = source;
		this.locInHyper = locInHyper;
		this.factionId = factionId;
		this.qualityOverride = qualityOverride;
		this.fleetType = fleetType;
		this.combatPts = combatPts;
		this.freighterPts = freighterPts;
		this.tankerPts = tankerPts;
		this.transportPts = transportPts;
		this.linerPts = linerPts;
		this.utilityPts = utilityPts;
		this.qualityMod = qualityMod;
	}
}
