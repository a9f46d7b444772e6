// Host stand-in: the spec of a damaging explosion the mod spawns.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.ShipAPI;

import java.awt.Color;

public class DamagingExplosionSpec {
	public float duration, radius, coreRadius, maxDamage, minDamage, particleSizeMin, particleSizeRange, particleDuration;
	public CollisionClass collisionClass, collisionClassByFighter;
	public int particleCount;
	public Color particleColor, explosionColor;
	public DamageType damageType = DamageType.HIGH_EXPLOSIVE;

	public DamagingExplosionSpec(float duration, float radius, float coreRadius, float maxDamage, float minDamage,
			CollisionClass collisionClass, CollisionClass collisionClassByFighter, float particleSizeMin,
			float particleSizeRange, float particleDuration, int particleCount, Color particleColor, Color explosionColor) {
		this.duration = duration;
		this.radius = radius;
		this.coreRadius = coreRadius;
		this.maxDamage = maxDamage;
		this.minDamage = minDamage;
		this.collisionClass = collisionClass;
		this.collisionClassByFighter = collisionClassByFighter;
		this.particleSizeMin = particleSizeMin;
		this.particleSizeRange = particleSizeRange;
		this.particleDuration = particleDuration;
		this.particleCount = particleCount;
		this.particleColor = particleColor;
		this.explosionColor = explosionColor;
	}

	/** The radius of a ship's death explosion: its collision radius. */
	public static float getShipExplosionRadius(ShipAPI ship) {
		return ship.getCollisionRadius();
	}

	public void setDamageType(DamageType damageType) {
		this.damageType = damageType;
	}

	public float getRadius() {
		return radius;
	}

	public float getCoreRadius() {
		return coreRadius;
	}
}
