// Host stand-in: a ship's mutable stats, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.econ.DynamicStatsAPI;

public interface MutableShipStatsAPI {
	CombatEntityAPI getEntity();

	DynamicStatsAPI getDynamic();

	MutableStat getMaxSpeed();

	MutableStat getAcceleration();

	MutableStat getDeceleration();

	MutableStat getMaxTurnRate();

	MutableStat getTurnAcceleration();

	MutableStat getFluxCapacity();

	MutableStat getFluxDissipation();

	MutableStat getVentRateMult();

	MutableStat getHullDamageTakenMult();

	MutableStat getArmorDamageTakenMult();

	MutableStat getShieldDamageTakenMult();

	MutableStat getEmpDamageTakenMult();

	MutableStat getEngineDamageTakenMult();

	MutableStat getEnergyRoFMult();

	MutableStat getEnergyWeaponDamageMult();

	MutableStat getMissileRoFMult();

	MutableStat getMissileAmmoRegenMult();

	MutableStat getAutofireAimAccuracy();

	MutableStat getPeakCRDuration();

	MutableStat getMaxBurnLevel();

	MutableStat getZeroFluxMinimumFluxLevel();

	MutableStat getSuppliesPerMonth();

	StatBonus getEnergyWeaponFluxCostMod();

	StatBonus getBallisticWeaponRangeBonus();

	StatBonus getEnergyWeaponRangeBonus();

	StatBonus getMissileWeaponRangeBonus();

	StatBonus getMissileMaxTurnRateBonus();

	StatBonus getMissileTurnAccelerationBonus();

	StatBonus getShieldArcBonus();

	StatBonus getOverloadTimeMod();

	StatBonus getCargoMod();

	StatBonus getMinCrewMod();
}
