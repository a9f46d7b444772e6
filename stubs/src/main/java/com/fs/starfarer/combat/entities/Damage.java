// Engine stand-in: the damage a hit deals, with a modifier stat the listeners change
// (base 1, its modified value multiplies the damage).
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.DamageAPI;
import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;

public class Damage implements DamageAPI {
	private float damage, dpsDuration;
	private DamageType type;
	private boolean softFlux;
	private final MutableStat modifier = new MutableStat(1f);
	private final MutableShipStatsAPI stats;

	public Damage(float damage, DamageType type, MutableShipStatsAPI stats) {
		this.damage = damage;
		this.type = type;
		this.stats = stats;
	}

	public float getDamage() { return damage; }
	public void setDamage(float damage) { this.damage = damage; }
	public DamageType getType() { return type; }
	public void setType(DamageType type) { this.type = type; }
	public float getDpsDuration() { return dpsDuration; }
	public void setDpsDuration(float dpsDuration) { this.dpsDuration = dpsDuration; }
	public MutableStat getModifier() { return modifier; }
	public MutableShipStatsAPI getStats() { return stats; }
	public boolean isSoftFlux() { return softFlux; }
	public void setSoftFlux(boolean softFlux) { this.softFlux = softFlux; }

	/** The damage after the modifier; damage per second (a beam's) times its dps duration. */
	public float computeDamage() {
		return damage * modifier.getModifiedValue() * (dpsDuration > 0 ? dpsDuration : 1f);
	}
}
