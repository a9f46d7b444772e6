// Host stand-in: figures derived from a weapon's spec, handed out by the host.
package com.fs.starfarer.api.combat;

public interface DerivedWeaponStatsAPI {
	float getDamagePerShot();

	float getDps();

	float getFluxPerDam();
}
