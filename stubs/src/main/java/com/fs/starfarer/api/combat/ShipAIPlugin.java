// Host stand-in: a ship's AI, implemented by the mod (and by the engine's own AIs).
package com.fs.starfarer.api.combat;

public interface ShipAIPlugin {
	void setDoNotFireDelay(float amount);

	void forceCircumstanceEvaluation();

	void advance(float amount);

	boolean needsRefit();

	ShipwideAIFlags getAIFlags();

	void cancelCurrentManeuver();

	ShipAIConfig getConfig();
}
