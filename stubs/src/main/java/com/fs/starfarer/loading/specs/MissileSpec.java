// Engine stand-in: a missile's spec: the missile's hull, flight figures, explosion and type.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;
import com.fs.starfarer.api.loading.MissileSpecAPI;

public class MissileSpec extends ProjectileSpec implements MissileSpecAPI {
	public HullSpec hullSpec;
	public float launchSpeed, maxFlightTime, noEngineGlowTime, explosionRadius;
	public String typeString = "MISSILE";
	public DamagingExplosionSpec explosionSpec;

	public MissileSpec(String id, HullSpec hullSpec) {
		super(id);
		this.hullSpec = hullSpec;
	}

	public ShipHullSpecAPI getHullSpec() { return hullSpec; }
	public float getLaunchSpeed() { return launchSpeed; }
	public float getMaxFlightTime() { return maxFlightTime; }
	public float getNoEngineGlowTime() { return noEngineGlowTime; }
	public String getTypeString() { return typeString; }
	public float getExplosionRadius() { return explosionRadius; }
	public DamagingExplosionSpec getExplosionSpec() { return explosionSpec; }
}
