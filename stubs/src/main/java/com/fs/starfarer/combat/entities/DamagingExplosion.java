// Engine stand-in: a damaging explosion, a projectile that stays where it is spawned for the
// spec's duration; its collision radius is the spec's radius. It damages each ship in it once.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.loading.DamagingExplosionSpec;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class DamagingExplosion extends Projectile {
	private final DamagingExplosionSpec spec;
	private final boolean canDamageSource;
	/** The entities it has damaged. */
	public final Set<CombatEntityAPI> damaged = new HashSet<>();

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
