// Host stand-in: one side's fog of war, handed out by the host.
package com.fs.starfarer.api.combat;

public interface FogOfWarAPI {
	boolean isVisible(CombatEntityAPI entity);
}
