// Host stand-in: a missile AI that has a target.
package com.fs.starfarer.api.combat;

public interface GuidedMissileAI {
	CombatEntityAPI getTarget();

	void setTarget(CombatEntityAPI target);
}
