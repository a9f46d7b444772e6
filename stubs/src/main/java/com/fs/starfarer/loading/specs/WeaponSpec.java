// Engine stand-in: a weapon's spec and the figures derived from it. Fields hold the weapon's
// values; the engine builds weapons and their shots from them.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.DamageType;
import com.fs.starfarer.api.combat.DerivedWeaponStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI.AIHints;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponSize;
import com.fs.starfarer.api.combat.WeaponAPI.WeaponType;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class WeaponSpec implements WeaponSpecAPI, DerivedWeaponStatsAPI {
	public final String weaponId;
	public String weaponName;
	public WeaponType type = WeaponType.BALLISTIC;
	public WeaponSize size = WeaponSize.SMALL;
	public DamageType damageType = DamageType.KINETIC;
	public final Set<String> tags = new HashSet<>();
	public final EnumSet<AIHints> aiHints = EnumSet.noneOf(AIHints.class);
	public float baseValue, maxRange, maxSpread, damagePerShot, empPerShot, fluxPerShot, refireDelay = 1f, turnRate,
			projectileSpeed, maxHealth = 100f;
	public int burstSize = 1, maxAmmo = -1;
	/** How far ahead of its mount, along its aim, the weapon's shots leave (its barrel's tip). */
	public float fireOffset;
	/** Frames of the weapon's animation; 0: not animated. */
	public int numFrames;
	public boolean beam, renderAboveAllWeapons;
	/** Class names of the weapon's effects; the engine creates them for each weapon. */
	public String everyFrameEffect, onFireEffect, beamEffect;
	/** A ProjectileSpec, or a MissileSpec for missile weapons. */
	public Object projectileSpec;

	public WeaponSpec(String weaponId, String weaponName) {
		this.weaponId = weaponId;
		this.weaponName = weaponName;
	}

	public String getWeaponId() { return weaponId; }
	public String getWeaponName() { return weaponName; }
	public Set<String> getTags() { return tags; }
	public boolean hasTag(String tag) { return tags.contains(tag); }
	public float getBaseValue() { return baseValue; }
	public float getMaxRange() { return maxRange; }
	public float getMaxSpread() { return maxSpread; }
	public int getBurstSize() { return burstSize; }
	public boolean isRenderAboveAllWeapons() { return renderAboveAllWeapons; }
	public void setRenderAboveAllWeapons(boolean render) { renderAboveAllWeapons = render; }
	public EnumSet<AIHints> getAIHints() { return aiHints; }
	public DerivedWeaponStatsAPI getDerivedStats() { return this; }
	public Object getProjectileSpec() { return projectileSpec; }
	public float getDamagePerShot() { return damagePerShot; }
	public float getDps() { return refireDelay > 0 ? damagePerShot * burstSize / refireDelay : 0f; }
	public float getFluxPerDam() { return damagePerShot > 0 ? fluxPerShot / damagePerShot : 0f; }
}
