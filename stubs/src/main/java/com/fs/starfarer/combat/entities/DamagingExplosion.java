// Engine stand-in: a damaging explosion, a projectile that stays where it is spawned for the
// spec's duration; its collision radius is the spec's radius.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import org.lwjgl.util.vector.Vector2f;

public class DamagingExplosion extends Projectile {
	private final DamagingExplosionSpec spec;
	private final boolean canDamageSource;

	public DamagingExplosion(DamagingExplosionSpec spec, ShipAPI source, Vector2f location, boolean canDamageSource) {
		super(source, null, null, null, spec.maxDamage, spec.damageType, 0f);
		this.spec = spec;
		this.canDamageSource = canDamageSource;
		this.location.set(location);
		collisionRadius = spec.radius;
		collisionClass = spec.collisionClass;
		maxFlightTime = spec.duration;
	}

	public DamagingExplosionSpec getExplosionSpec() { return spec; }
	public boolean canDamageSource() { return canDamageSource; }
}
