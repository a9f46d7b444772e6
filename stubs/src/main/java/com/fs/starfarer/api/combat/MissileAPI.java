// Host stand-in: a missile in combat, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.graphics.SpriteAPI;
import com.fs.starfarer.api.loading.MissileSpecAPI;
import com.fs.starfarer.api.loading.WeaponSpecAPI;

public interface MissileAPI extends DamagingProjectileAPI {
	MissileSpecAPI getSpec();

	WeaponSpecAPI getWeaponSpec();

	MissileAIPlugin getMissileAI();

	void setMissileAI(MissileAIPlugin ai);

	ShipEngineControllerAPI getEngineController();

	void giveCommand(ShipCommand command);

	float getFlightTime();

	void setFlightTime(float flightTime);

	float getMaxFlightTime();

	float getMaxSpeed();

	float getAcceleration();

	float getTurnAcceleration();

	boolean isExpired();

	boolean didDamage();

	boolean isArmed();

	boolean isFizzling();

	boolean isFlare();

	boolean isDecoyFlare();

	boolean isMine();

	boolean isMinePrimed();

	SpriteAPI getSpriteAPI();
}
