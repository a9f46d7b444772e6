// Host stand-in: the host's military base: spawns patrol routes of its market, as many of each type as the market's patrol mods allow.
package com.fs.starfarer.api.impl.campaign.econ.impl;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetAssignment;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactory.PatrolType;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.impl.campaign.fleets.FleetParamsV3;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager;
import com.fs.starfarer.api.impl.campaign.fleets.RouteManager.RouteData;
import com.fs.starfarer.api.util.IntervalUtil;

import java.util.Random;

public class MilitaryBase extends BaseIndustry implements RouteManager.RouteFleetSpawner {
	public static class PatrolFleetData {
		public PatrolType type;

		public PatrolFleetData(PatrolType type) {
			this.type = type;
		}
	}

	protected IntervalUtil tracker = new IntervalUtil(5f, 9f);
	protected float returningPatrolValue = 0f;

	protected String getRouteSourceId() {
		return market.getId() + "_military";
	}

	/** Routes of this base with a patrol of one of the types. */
	protected int getCount(PatrolType... types) {
		int count = 0;
		for (RouteData route : RouteManager.getInstance().getRoutesForSource(getRouteSourceId())) {
			if (!(route.getCustom() instanceof PatrolFleetData)) continue;
			for (PatrolType type : types) if (((PatrolFleetData) route.getCustom()).type == type) count++;
		}
		return count;
	}

	/** From the market's "patrol_num_light_mod", "_medium_" and "_heavy_" bonuses. */
	protected int getMaxPatrols(PatrolType type) {
		String size = type == PatrolType.FAST ? "light" : type == PatrolType.COMBAT ? "medium" : "heavy";
		return Math.round(market.getStats().getDynamic().getMod("patrol_num_" + size + "_mod").computeEffective(0f));
	}

	/** Fleet points of a patrol: 10 to 20 light, 25 to 50 medium, 60 to 120 heavy. */
	protected float getPatrolCombatFP(PatrolType type, Random random) {
		float base = type == PatrolType.FAST ? 10f : type == PatrolType.COMBAT ? 25f : 60f;
		return base * (1f + random.nextFloat());
	}

	@Override
	public CampaignFleetAPI spawnFleet(RouteData route) {
		RouteManager.OptionalFleetData extra = route.getExtra();
		FleetParamsV3 params = new FleetParamsV3(market, market.getLocationInHyperspace(), market.getFactionId(), null,
				extra.fleetType, extra.strength == null ? 0f : extra.strength, 0f, 0f, 0f, 0f, 0f, 0f);
		params.random = route.getRandom();
		CampaignFleetAPI fleet = FleetFactoryV3.createFleet(params);
		if (fleet == null) return null;
		market.getContainingLocation().addEntity(fleet);
		fleet.setLocation(market.getPrimaryEntity().getLocation().x, market.getPrimaryEntity().getLocation().y);
		fleet.addAssignment(FleetAssignment.ORBIT_AGGRESSIVE, market.getPrimaryEntity(), route.getSegments().get(0).daysMax);
		return fleet;
	}
}
