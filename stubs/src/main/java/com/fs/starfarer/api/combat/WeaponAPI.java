// Host stand-in: a weapon on a ship, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface WeaponAPI {
	enum WeaponType {
		BALLISTIC, ENERGY, MISSILE
	}

	enum WeaponSize {
		SMALL, MEDIUM, LARGE
	}

	enum AIHints {
		PD, PD_ALSO, PD_ONLY, STRIKE, DANGEROUS, GUIDED_POOR, DO_NOT_AIM, HEATSEEKER
	}

	String getId();

	String getDisplayName();

	WeaponSpecAPI getSpec();

	WeaponType getType();

	WeaponSize getSize();

	ShipAPI getShip();

	WeaponSlotAPI getSlot();

	Vector2f getLocation();

	float getCurrAngle();

	void setCurrAngle(float angle);

	float getArcFacing();

	float distanceFromArc(Vector2f point);

	void setFacing(float facing);

	float getTurnRate();

	void setSuspendAutomaticTurning(boolean suspend);

	float getRange();

	float getProjectileSpeed();

	boolean isBeam();

	int getAmmo();

	void setAmmo(int ammo);

	int getMaxAmmo();

	float getAmmoPerSecond();

	float getCooldown();

	float getCooldownRemaining();

	void setRemainingCooldownTo(float cooldown);

	float getChargeLevel();

	boolean isFiring();

	void setForceFireOneFrame(boolean force);

	void setForceNoFireOneFrame(boolean force);

	void stopFiring();

	boolean isDisabled();

	boolean isPermanentlyDisabled();

	void disable();

	void disable(boolean permanently);

	void repair();

	float getCurrHealth();

	void setCurrHealth(float health);

	float getMaxHealth();

	DerivedWeaponStatsAPI getDerivedStats();

	EveryFrameWeaponEffectPlugin getEffectPlugin();

	AnimationAPI getAnimation();

	SpriteAPI getSprite();

	SpriteAPI getBarrelSpriteAPI();

	SpriteAPI getUnderSpriteAPI();

	List<MissileRenderDataAPI> getMissileRenderData();
}
