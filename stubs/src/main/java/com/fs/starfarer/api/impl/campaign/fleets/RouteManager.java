// Host stand-in: keeps the routes fleets of markets travel; a route's fleet exists while its segments last.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RouteManager implements EveryFrameScript {
	private static RouteManager instance;
	private SectorAPI sector;
	private final List<RouteData> routes = new ArrayList<>();

	/** Makes the fleet of a route when the route starts. */
	public interface RouteFleetSpawner {
		CampaignFleetAPI spawnFleet(RouteData route);
	}

	public static class OptionalFleetData {
		public MarketAPI market;
		public String fleetType;
		public Float strength;

		public OptionalFleetData(MarketAPI market) {
			this.market = market;
		}
	}

	public static class RouteSegment {
		public float daysMax;
		public float elapsed;
		public SectorEntityToken from;

		public RouteSegment(float daysMax, SectorEntityToken from) {
			this.daysMax = daysMax;
			this.from = from;
		}
	}

	public static class RouteData {
		private final String source;
		private final MarketAPI market;
		private final Random random;
		private final OptionalFleetData extra;
		private final RouteFleetSpawner spawner;
		private final Object custom;
		private final List<RouteSegment> segments = new ArrayList<>();
		private CampaignFleetAPI activeFleet;

		public RouteData(String source, MarketAPI market, long seed, OptionalFleetData extra, RouteFleetSpawner spawner, Object custom) {
			this.source = source;
			this.market = market;
			this.random = new Random(seed);
			this.extra = extra;
			this.spawner = spawner;
			this.custom = custom;
		}

		public Random getRandom() {
			return random;
		}

		public OptionalFleetData getExtra() {
			return extra;
		}

		public Object getCustom() {
			return custom;
		}

		public void addSegment(RouteSegment segment) {
			segments.add(segment);
		}

		public List<RouteSegment> getSegments() {
			return segments;
		}
	}

	/** One manager a sector; it adds itself to the sector's scripts. */
	public static RouteManager getInstance() {
		if (instance == null || instance.sector != Global.getSector()) {
			instance = new RouteManager();
			instance.sector = Global.getSector();
			instance.sector.addScript(instance);
		}
		return instance;
	}

	public RouteData addRoute(String source, MarketAPI market, long seed, OptionalFleetData extra, RouteFleetSpawner spawner, Object custom) {
		RouteData route = new RouteData(source, market, seed, extra, spawner, custom);
		routes.add(route);
		return route;
	}

	public List<RouteData> getRoutesForSource(String source) {
		List<RouteData> result = new ArrayList<>();
		for (RouteData route : routes) if (route.source.equals(source)) result.add(route);
		return result;
	}

	/** Spends each route's current segment; a route whose segments are spent ends and its fleet despawns. */
	@Override
	public void advance(float amount) {
		float days = Global.getSector().getClock().convertToDays(amount);
		for (RouteData route : new ArrayList<>(routes)) {
			// This stub spawns a route's fleet on the first advance after the route gets a
			// segment, wherever the player is, unlike Starsector, whose route manager spawns a
			// route's fleet only when the route comes near the player.
			if (route.activeFleet == null && route.spawner != null && !route.segments.isEmpty()) {
				route.activeFleet = route.spawner.spawnFleet(route);
			}
			RouteSegment current = null;
			for (RouteSegment segment : route.segments) {
				if (segment.elapsed < segment.daysMax) {
					current = segment;
					break;
				}
			}
			if (current != null) {
				current.elapsed += days;
				continue;
			}
			routes.remove(route);
			if (route.activeFleet != null) route.activeFleet.despawn();
		}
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
