// Host stand-in: a ship's shield, handed out by the host.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface ShieldAPI {
	boolean isOn();

	boolean isOff();

	void toggleOn();

	void toggleOff();

	float getFacing();

	float getRadius();

	float getArc();

	void setArc(float arc);

	float getActiveArc();

	boolean isWithinArc(Vector2f point);
}
