// Host stand-in: a missile's spec, handed out by the host.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;

public interface MissileSpecAPI {
	ShipHullSpecAPI getHullSpec();

	float getLaunchSpeed();

	float getMaxFlightTime();

	float getNoEngineGlowTime();

	String getTypeString();

	float getExplosionRadius();

	DamagingExplosionSpec getExplosionSpec();
}
