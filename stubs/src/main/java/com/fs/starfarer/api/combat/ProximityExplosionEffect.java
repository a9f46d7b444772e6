// Host stand-in: a proximity fuse's explosion effect, implemented by the mod.
package com.fs.starfarer.api.combat;

public interface ProximityExplosionEffect {
	void onExplosion(DamagingProjectileAPI explosion, DamagingProjectileAPI originalProjectile);
}
