// Host stand-in: a missile's AI, implemented by the mod.
package com.fs.starfarer.api.combat;

public interface MissileAIPlugin {
	void advance(float amount);
}
