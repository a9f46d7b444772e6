// Host stand-in: a beam in combat, handed out by the host.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface BeamAPI {
	ShipAPI getSource();

	WeaponAPI getWeapon();

	Vector2f getFrom();

	Vector2f getTo();

	CombatEntityAPI getDamageTarget();

	DamageAPI getDamage();

	float getBrightness();
}
