// Host stand-in: the combat engine's render layers.
package com.fs.starfarer.api.combat;

public enum CombatEngineLayers {
	PHASED_SHIPS_LAYER, ABOVE_SHIPS_AND_MISSILES_LAYER
}
