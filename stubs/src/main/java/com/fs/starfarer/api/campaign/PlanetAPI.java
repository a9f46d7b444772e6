// Host stand-in: a planet (or star).
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface PlanetAPI extends SectorEntityToken {
	boolean isStar();

	PlanetSpecAPI getSpec();

	void applySpecChanges();

	boolean hasCondition(String id);

	Color getLightColor();
}
