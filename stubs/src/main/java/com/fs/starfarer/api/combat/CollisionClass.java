// Host stand-in: what an entity collides with.
package com.fs.starfarer.api.combat;

public enum CollisionClass {
	NONE, SHIP, FIGHTER, ASTEROID, MISSILE_FF, MISSILE_NO_FF, PROJECTILE_FF, PROJECTILE_NO_FF, PROJECTILE_FIGHTER,
	HITS_SHIPS_AND_ASTEROIDS, HITS_SHIPS_ONLY_FF, HITS_SHIPS_ONLY_NO_FF
}
