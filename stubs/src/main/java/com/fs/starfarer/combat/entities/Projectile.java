// Engine stand-in: a projectile: who fired it, from which weapon, its spec and damage; it flies
// by its velocity and fades when its range (flight time) runs out.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DamagingProjectileAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.loading.ProjectileSpecAPI;

public class Projectile extends Entity implements DamagingProjectileAPI {
	protected final ShipAPI source;
	protected final WeaponAPI weapon;
	protected final String specId;
	protected final ProjectileSpecAPI spec;
	protected final Damage damage;
	/**
	 * Unless setMaxFlightTime is called, a projectile here never fades or expires; in the game,
	 * projectiles fade once they pass their range.
	 */
	protected float empAmount, elapsed, maxFlightTime = Float.MAX_VALUE;
	protected boolean fading, expired;

	public Projectile(ShipAPI source, WeaponAPI weapon, String specId, ProjectileSpecAPI spec, float damage, DamageType type, float emp) {
		this.source = source;
		this.weapon = weapon;
		this.specId = specId;
		this.spec = spec;
		this.damage = new Damage(damage, type, source != null ? source.getMutableStats() : null);
		this.empAmount = emp;
		if (source != null) owner = source.getOwner();
	}

	public ShipAPI getSource() { return source; }
	public WeaponAPI getWeapon() { return weapon; }
	public String getProjectileSpecId() { return specId; }
	public ProjectileSpecAPI getProjectileSpec() { return spec; }
	public DamageAPI getDamage() { return damage; }
	public float getDamageAmount() { return damage.computeDamage(); }
	public DamageType getDamageType() { return damage.getType(); }
	public float getEmpAmount() { return empAmount; }
	public float getElapsed() { return elapsed; }
	public boolean isFading() { return fading; }
	public boolean isExpired() { return expired; }
	public void setMaxFlightTime(float time) { maxFlightTime = time; }

	@Override
	public void advance(float amount) {
		super.advance(amount);
		elapsed += amount;
		if (isOutOfFlightTime()) fading = expired = true;
	}

	protected boolean isOutOfFlightTime() {
		return elapsed >= maxFlightTime;
	}
}
