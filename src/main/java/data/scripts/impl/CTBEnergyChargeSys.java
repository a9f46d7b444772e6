/*
 * Contract for a component tied to a ship's energy core script that takes charge, reports the
 * energy an amount needs, tracks full charge and overload, and can be toggled.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.ShipAPI;

import data.hullmods.energycore.CTBEnergyCoreScript;

public interface CTBEnergyChargeSys {
	
	CTBEnergyCoreScript getEnergyCoreScript(ShipAPI ship, boolean IsCreate);
	
	void advance(float amount);
	
	void EnergyCharge(float amount);
	
	float getEnergyReq(float amount);
	
	boolean isFullyCharged();
	
	boolean isOverload();

	void Toogle(boolean active);

}
