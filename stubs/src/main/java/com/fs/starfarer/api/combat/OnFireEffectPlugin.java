// Host stand-in: a weapon's on-fire effect, implemented by the mod; called for each shot.
package com.fs.starfarer.api.combat;

public interface OnFireEffectPlugin {
	void onFire(DamagingProjectileAPI projectile, WeaponAPI weapon, CombatEngineAPI engine);
}
