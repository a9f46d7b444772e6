// Host stand-in: a ship's system (or phase cloak), handed out by the host.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface ShipSystemAPI {
	enum SystemState {
		IDLE, IN, ACTIVE, OUT, COOLDOWN
	}

	String getId();

	String getName();

	SystemState getState();

	boolean isOn();

	boolean isActive();

	void deactivate();

	int getAmmo();

	float getCooldownRemaining();

	Vector2f getCenter();
}
