// Host stand-in: a ship's (or missile's) engines, handed out by the host.
package com.fs.starfarer.api.combat;

import java.awt.Color;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface ShipEngineControllerAPI {
	interface ShipEngineAPI {
		Vector2f getLocation();

		EngineSlotAPI getEngineSlot();

		float getContribution();

		float getHitpoints();

		void setHitpoints(float hitpoints);

		float getMaxHitpoints();

		boolean isDisabled();

		boolean isPermanentlyDisabled();

		void repair();
	}

	List<ShipEngineAPI> getShipEngines();

	boolean isAccelerating();

	boolean isAcceleratingBackwards();

	boolean isDecelerating();

	boolean isTurningLeft();

	boolean isTurningRight();

	boolean isStrafingLeft();

	boolean isStrafingRight();

	boolean isFlamedOut();

	boolean isFlamingOut();

	float computeDisabledFraction();

	void extendFlame(Object source, float extendLengthFraction, float extendWidthFraction, float extendGlowFraction);

	void fadeToOtherColor(Object source, Color color, Color contrailColor, float effectLevel, float maxBlend);

	void setFlameLevel(Object slot, float level);
}
