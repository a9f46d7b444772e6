// Host stand-in: a weapon's every-frame effect, implemented by the mod.
package com.fs.starfarer.api.combat;

public interface EveryFrameWeaponEffectPlugin {
	void advance(float amount, CombatEngineAPI engine, WeaponAPI weapon);
}
