// Host stand-in: makes fleets with the engine's factory.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public class FleetFactoryV3 {
	/** A fleet of the faction with no ships; its type is kept in memory as "$fleetType". */
	public static CampaignFleetAPI createEmptyFleet(String factionId, String fleetType, MarketAPI market) {
		CampaignFleetAPI fleet = Global.getFactory().createEmptyFleet(factionId, fleetType, true);
		if (fleetType != null) fleet.getMemoryWithoutUpdate().set("$fleetType", fleetType);
		if (market != null) fleet.getMemoryWithoutUpdate().set("$sourceMarket", market.getId());
		return fleet;
	}

	/**
	 * A fleet of the ships the params list (addShips); the stand-in has no ship roles to spend the
	 * points on, so with no ships listed there is no fleet (null).
	 */
	public static CampaignFleetAPI createFleet(FleetParamsV3 params) {
		if (params.addShips == null || params.addShips.isEmpty()) return null;
		CampaignFleetAPI fleet = createEmptyFleet(params.factionId, params.fleetType, params.source);
		for (String variantId : params.addShips) {
			fleet.getFleetData().addFleetMember(Global.getFactory().createFleetMember(FleetMemberType.SHIP, variantId));
		}
		return fleet;
	}
}
