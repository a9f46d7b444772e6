// Host stand-in: a weapon (or module) slot of a hull, handed out by the host.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import org.lwjgl.util.vector.Vector2f;

public interface WeaponSlotAPI {
	String getId();

	Vector2f getLocation();

	float getAngle();

	void setAngle(float angle);

	float getArc();

	WeaponAPI.WeaponSize getSlotSize();

	boolean isHardpoint();

	boolean isTurret();

	boolean isHidden();

	boolean isSystemSlot();

	Vector2f computePosition(ShipAPI ship);
}
