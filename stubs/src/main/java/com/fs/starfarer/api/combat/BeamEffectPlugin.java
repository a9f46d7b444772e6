// Host stand-in: a beam weapon's effect, implemented by the mod; called each frame the beam is on.
package com.fs.starfarer.api.combat;

public interface BeamEffectPlugin {
	void advance(float amount, CombatEngineAPI engine, BeamAPI beam);
}
