// Host stand-in: an entity's orbit around a focus.
package com.fs.starfarer.api.campaign;

public interface OrbitAPI {
	SectorEntityToken getFocus();

	float getOrbitalPeriod();
}
