// Host stand-in: the host's helpers that place entities in star systems.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.OrbitAPI;
import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.api.util.WeightedRandomPicker;

import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class BaseThemeGenerator {
	public enum LocationType {
		IN_ASTEROID_BELT, IN_ASTEROID_FIELD, IN_RING, IN_SMALL_NEBULA, GAS_GIANT_ORBIT, PLANET_ORBIT
	}

	/** A free place: a point, and the orbit to put there if one is known (the stand-in gives none). */
	public static class EntityLocation {
		public LocationType type;
		public Vector2f location;
		public OrbitAPI orbit;
	}

	public static class AddedEntity {
		public SectorEntityToken entity;
		public EntityLocation location;
		public String entityType;
	}

	private static EntityLocation at(LocationType type, SectorEntityToken near, float gap, Random random) {
		EntityLocation loc = new EntityLocation();
		loc.type = type;
		float angle = random.nextFloat() * 360f, dist = near.getRadius() + gap;
		loc.location = new Vector2f(near.getLocation().x + dist * (float) Math.cos(Math.toRadians(angle)),
				near.getLocation().y + dist * (float) Math.sin(Math.toRadians(angle)));
		return loc;
	}

	/** Points next to the system's planets (planet orbits; stand-in planets are not told apart as gas giants), or asteroids (belts and fields), gap units off, weighted by type. */
	public static WeightedRandomPicker<EntityLocation> getLocations(Random random, StarSystemAPI system, Set<SectorEntityToken> exclude,
			float minGap, LinkedHashMap<LocationType, Float> weights) {
		if (random == null) random = new Random();
		WeightedRandomPicker<EntityLocation> picker = new WeightedRandomPicker<>(random);
		for (PlanetAPI planet : system.getPlanets()) {
			if (planet.isStar() || (exclude != null && exclude.contains(planet))) continue;
			if (weights.containsKey(LocationType.PLANET_ORBIT)) picker.add(at(LocationType.PLANET_ORBIT, planet, minGap, random), weights.get(LocationType.PLANET_ORBIT));
		}
		for (SectorEntityToken asteroid : system.getAsteroids()) {
			for (LocationType type : new LocationType[] { LocationType.IN_ASTEROID_BELT, LocationType.IN_ASTEROID_FIELD }) {
				if (weights.containsKey(type)) picker.add(at(type, asteroid, minGap, random), weights.get(type) / system.getAsteroids().size());
			}
		}
		return picker;
	}

	/** A point beyond the system's outermost planet by gap. */
	public static EntityLocation pickHiddenLocation(Random random, StarSystemAPI system, float gap, Set<SectorEntityToken> exclude) {
		SectorEntityToken center = system.getCenter();
		float far = 0f;
		for (PlanetAPI planet : system.getPlanets()) far = Math.max(far, Misc.getDistance(planet.getLocation(), center.getLocation()));
		return at(null, center, far + gap - center.getRadius(), random);
	}

	public static AddedEntity addEntity(Random random, StarSystemAPI system, EntityLocation loc, String type, String factionId) {
		AddedEntity added = new AddedEntity();
		added.entity = addSalvageEntity(system, type, factionId);
		added.location = loc;
		added.entityType = type;
		if (loc.orbit != null) added.entity.setOrbit(loc.orbit);
		else if (loc.location != null) added.entity.setLocation(loc.location.x, loc.location.y);
		return added;
	}

	public static SectorEntityToken addSalvageEntity(LocationAPI location, String type, String factionId) {
		return addSalvageEntity(location, type, factionId, null);
	}

	/** A custom entity of the type; the plugin params are kept in its memory as "$pluginParams". */
	public static SectorEntityToken addSalvageEntity(LocationAPI location, String type, String factionId, Object pluginParams) {
		SectorEntityToken entity = location.addCustomEntity(Misc.genUID(), null, type, factionId);
		if (pluginParams != null) entity.getMemoryWithoutUpdate().set("$pluginParams", pluginParams);
		return entity;
	}

	/** Stand-in orbits have no spin of their own: nothing changes. */
	public static void convertOrbitWithSpin(SectorEntityToken entity, float spin) {
	}
}
