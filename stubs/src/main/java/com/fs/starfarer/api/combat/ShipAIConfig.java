// Host stand-in: settings of a ship AI, read by the engine.
package com.fs.starfarer.api.combat;

public class ShipAIConfig {
	public String personalityOverride;
	public boolean turnToFaceWithUndamagedArmor = true;
}
