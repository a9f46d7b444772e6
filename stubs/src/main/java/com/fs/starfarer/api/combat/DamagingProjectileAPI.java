// Host stand-in: a projectile in combat, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.ProjectileSpecAPI;

public interface DamagingProjectileAPI extends CombatEntityAPI {
	ShipAPI getSource();

	WeaponAPI getWeapon();

	String getProjectileSpecId();

	ProjectileSpecAPI getProjectileSpec();

	DamageAPI getDamage();

	float getDamageAmount();

	DamageType getDamageType();

	float getEmpAmount();

	float getElapsed();

	boolean isFading();
}
