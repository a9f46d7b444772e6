// Host stand-in: a star system.
package com.fs.starfarer.api.campaign;

public interface StarSystemAPI extends LocationAPI {
	PlanetAPI getStar();

	SectorEntityToken getCenter();

	SectorEntityToken getHyperspaceAnchor();

	boolean hasPulsar();
}
