// Engine stand-in: a ship's mutable stats. Multipliers start at base 1, the rest at 0 until the
// engine sets the hull's values as bases. Fleet members can hold one with no entity.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.campaign.econ.DynamicStatsAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

import java.util.HashMap;
import java.util.Map;

public class ShipStats implements MutableShipStatsAPI, DynamicStatsAPI {
	private CombatEntityAPI entity;
	private final Map<String, MutableStat> stats = new HashMap<>();
	private final Map<String, StatBonus> bonuses = new HashMap<>();

	public ShipStats(CombatEntityAPI entity) {
		this.entity = entity;
	}

	public CombatEntityAPI getEntity() { return entity; }
	public DynamicStatsAPI getDynamic() { return this; }
	public MutableStat getStat(String id) { return stat(id, 0f); }
	public StatBonus getMod(String id) { return bonuses.computeIfAbsent(id, k -> new StatBonus()); }

	private MutableStat stat(String id, float base) {
		return stats.computeIfAbsent(id, k -> new MutableStat(base));
	}

	public MutableStat getMaxSpeed() { return stat("maxSpeed", 0f); }
	public MutableStat getAcceleration() { return stat("acceleration", 0f); }
	public MutableStat getDeceleration() { return stat("deceleration", 0f); }
	public MutableStat getMaxTurnRate() { return stat("maxTurnRate", 0f); }
	public MutableStat getTurnAcceleration() { return stat("turnAcceleration", 0f); }
	public MutableStat getFluxCapacity() { return stat("fluxCapacity", 0f); }
	public MutableStat getFluxDissipation() { return stat("fluxDissipation", 0f); }
	public MutableStat getVentRateMult() { return stat("ventRateMult", 1f); }
	public MutableStat getHullDamageTakenMult() { return stat("hullDamageTakenMult", 1f); }
	public MutableStat getArmorDamageTakenMult() { return stat("armorDamageTakenMult", 1f); }
	public MutableStat getShieldDamageTakenMult() { return stat("shieldDamageTakenMult", 1f); }
	public MutableStat getEmpDamageTakenMult() { return stat("empDamageTakenMult", 1f); }
	public MutableStat getEngineDamageTakenMult() { return stat("engineDamageTakenMult", 1f); }
	public MutableStat getEnergyRoFMult() { return stat("energyRoFMult", 1f); }
	public MutableStat getEnergyWeaponDamageMult() { return stat("energyWeaponDamageMult", 1f); }
	public MutableStat getMissileRoFMult() { return stat("missileRoFMult", 1f); }
	public MutableStat getMissileAmmoRegenMult() { return stat("missileAmmoRegenMult", 1f); }
	public MutableStat getAutofireAimAccuracy() { return stat("autofireAimAccuracy", 0f); }
	public MutableStat getPeakCRDuration() { return stat("peakCRDuration", 0f); }
	public MutableStat getMaxBurnLevel() { return stat("maxBurnLevel", 0f); }
	public MutableStat getZeroFluxMinimumFluxLevel() { return stat("zeroFluxMinimumFluxLevel", 0f); }
	public MutableStat getSuppliesPerMonth() { return stat("suppliesPerMonth", 0f); }
	public StatBonus getEnergyWeaponFluxCostMod() { return getMod("energyWeaponFluxCostMod"); }
	public StatBonus getBallisticWeaponRangeBonus() { return getMod("ballisticWeaponRangeBonus"); }
	public StatBonus getEnergyWeaponRangeBonus() { return getMod("energyWeaponRangeBonus"); }
	public StatBonus getMissileWeaponRangeBonus() { return getMod("missileWeaponRangeBonus"); }
	public StatBonus getMissileMaxTurnRateBonus() { return getMod("missileMaxTurnRateBonus"); }
	public StatBonus getMissileTurnAccelerationBonus() { return getMod("missileTurnAccelerationBonus"); }
	public StatBonus getShieldArcBonus() { return getMod("shieldArcBonus"); }
	public StatBonus getOverloadTimeMod() { return getMod("overloadTimeMod"); }
	public StatBonus getCargoMod() { return getMod("cargoMod"); }
	public StatBonus getMinCrewMod() { return getMod("minCrewMod"); }
}
