// Engine stand-in: a star system: its star, center, hyperspace anchor, planets and jump points.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.PlanetAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.StarSystemAPI;

/**
 * The pulsar flag is never set here, so hasPulsar always gives false; in the game it reports
 * whether the system has a pulsar star.
 */
public class StarSystem extends Location implements StarSystemAPI {
	private final BaseEntity center;
	private final BaseEntity hyperspaceAnchor;
	private Planet star;
	private boolean pulsar;

	/** A system at (x, y) of hyperspace; its anchor is added to hyperspace. */
	public StarSystem(String name, Location hyperspace, float x, float y) {
		super(name.toLowerCase().replace(' ', '_'), name, false);
		location.set(x, y);
		center = new BaseEntity(id + "_center", name, "neutral");
		addEntity(center);
		hyperspaceAnchor = new BaseEntity(id + "_anchor", name, "neutral");
		hyperspace.addEntity(hyperspaceAnchor);
		hyperspaceAnchor.setLocation(x, y);
	}

	public Planet initStar(String id, String typeId, float radius) {
		star = new Planet(id, name, typeId, true, radius);
		addEntity(star);
		return star;
	}

	public Planet addPlanet(String id, SectorEntityToken focus, String name, String typeId, float angle, float radius, float orbitRadius, float orbitDays) {
		Planet planet = new Planet(id, name, typeId, false, radius);
		addEntity(planet);
		planet.setCircularOrbit(focus, angle, orbitRadius, orbitDays);
		return planet;
	}

	public JumpPoint addJumpPoint(String id, String name, float x, float y) {
		JumpPoint point = new JumpPoint(id, name);
		addEntity(point);
		point.setLocation(x, y);
		return point;
	}

	@Override
	public PlanetAPI getStar() {
		return star;
	}

	@Override
	public SectorEntityToken getCenter() {
		return center;
	}

	@Override
	public SectorEntityToken getHyperspaceAnchor() {
		return hyperspaceAnchor;
	}

	@Override
	public boolean hasPulsar() {
		return pulsar;
	}
}
