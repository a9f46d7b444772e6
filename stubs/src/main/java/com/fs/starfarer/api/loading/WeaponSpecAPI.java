// Host stand-in: a weapon's spec, handed out by the host.
package com.fs.starfarer.api.loading;

import com.fs.starfarer.api.combat.DerivedWeaponStatsAPI;
import com.fs.starfarer.api.combat.WeaponAPI;

import java.util.EnumSet;
import java.util.Set;

public interface WeaponSpecAPI {
	String getWeaponId();

	String getWeaponName();

	Set<String> getTags();

	boolean hasTag(String tag);

	float getBaseValue();

	float getMaxRange();

	float getMaxSpread();

	int getBurstSize();

	boolean isRenderAboveAllWeapons();

	void setRenderAboveAllWeapons(boolean render);

	EnumSet<WeaponAPI.AIHints> getAIHints();

	DerivedWeaponStatsAPI getDerivedStats();

	/** A ProjectileSpecAPI, or a MissileSpecAPI for missile weapons. */
	Object getProjectileSpec();
}
