/*
 * Contract for a controller that collects energy-charged shield blocks, takes overload reports
 * from them, is advanced by elapsed time, and reports overload and hit state.
 */
package data.scripts.impl;

import java.util.List;

public interface CTBBasicShieldBlockControl {

	void addShield(CTBEnergyChargeSys shield);

	void reportShieldOverload(CTBEnergyChargeSys shield, boolean overLoad);

	void advance(float amount);

	boolean isActive();

	List<CTBEnergyChargeSys> getAllShields();

	boolean isOverload();

	float getSinceLastDamageTaken();

	boolean wasHit();

}
