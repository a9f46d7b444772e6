// Host stand-in: makes fleets with the engine's factory.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.loading.Settings;
import com.fs.starfarer.loading.specs.ShipVariant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class FleetFactoryV3 {
	/** A fleet of the faction with no ships; its type is kept in memory as "$fleetType". */
	public static CampaignFleetAPI createEmptyFleet(String factionId, String fleetType, MarketAPI market) {
		CampaignFleetAPI fleet = Global.getFactory().createEmptyFleet(factionId, fleetType, true);
		if (fleetType != null) fleet.getMemoryWithoutUpdate().set("$fleetType", fleetType);
		if (market != null) fleet.getMemoryWithoutUpdate().set("$sourceMarket", market.getId());
		return fleet;
	}

	/**
	 * A fleet of the ships the params list (addShips), then, up to maxNumShips ships, the combat points
	 * they leave spent on variants of hulls the faction knows, each ship costing its hull's fleet points,
	 * and a commander who captains the flagship; null if no ship.
	 */
	public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
		Random random = params.random != null ? params.random : new Random();
		CampaignFleetAPI fleet = createEmptyFleet(params.factionId, params.fleetType, params.source);
		float points = params.combatPts;
		if (params.addShips != null) {
			for (String variantId : params.addShips) points -= addShip(fleet, variantId);
		}
		FactionAPI faction = Global.getSector().getFaction(params.factionId);
		List<String> variants = new ArrayList<>();
		for (ShipVariantAPI v : ((Settings) Global.getSettings()).variants.values()) {
			if (faction != null && v instanceof ShipVariant && faction.knowsShip(((ShipVariant) v).getHullSpec().getHullId())) variants.add(((ShipVariant) v).variantId);
		}
		Collections.sort(variants);
		while (points > 0 && !variants.isEmpty() && (params.maxNumShips == null || fleet.getFleetSizeCount() < params.maxNumShips)) {
			points -= addShip(fleet, variants.get(random.nextInt(variants.size())));
		}
		// its commander, a person of its faction, captains the flagship
		if (fleet.getFleetSizeCount() > 0 && faction != null) {
			fleet.setCommander(faction.createRandomPerson(FullName.Gender.ANY));
			fleet.getFlagship().setCaptain(fleet.getCommander());
		}
		return fleet.getFleetSizeCount() > 0 ? fleet : null;
	}

	/** Adds a ship of the variant to the fleet; returns the combat points it costs. */
	private static float addShip(CampaignFleetAPI fleet, String variantId) {
		FleetMemberAPI member = Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId);
		fleet.getFleetData().addFleetMember(member);
		return Math.max(1, member.getFleetPointCost());
	}
}
