// Host stand-in: the commands a ship's AI gives.
package com.fs.starfarer.api.combat;

public enum ShipCommand {
	ACCELERATE, ACCELERATE_BACKWARDS, DECELERATE, TURN_LEFT, TURN_RIGHT, STRAFE_LEFT, STRAFE_RIGHT, FIRE,
	TOGGLE_SHIELD_OR_PHASE_CLOAK
}
