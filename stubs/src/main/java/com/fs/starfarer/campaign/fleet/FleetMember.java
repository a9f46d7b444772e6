// Engine stand-in: a member (ship or fighter wing) of a fleet: its variant and hull, stats,
// captain, owner, repair state and hull damage. Its cargo and fuel capacity are its hull's with
// its hull mods' stat changes.
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberStatusAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.fleet.RepairTrackerAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.combat.entities.ShipStats;
import com.fs.starfarer.loading.specs.HullSpec;
import com.fs.starfarer.loading.specs.ShipVariant;

public class FleetMember implements FleetMemberAPI, RepairTrackerAPI, FleetMemberStatusAPI {
	private static int count;
	/**
	 * Each id comes from a static counter that is never reset, so ids keep climbing for the life
	 * of the JVM.
	 */
	private final String id = "member_" + count++;
	private final FleetMemberType type;
	private final String specId;
	private final ShipVariantAPI variant;
	/**
	 * These stats start empty and no hull mod effect is applied to them; hull mods reach only the
	 * throwaway copy that hullModStats builds for cargo and fuel.
	 */
	private final ShipStats stats = new ShipStats(null);
	private String shipName;
	private FleetData fleetData;
	private PersonAPI captain;
	private boolean flagship, ally, mothballed, crashMothballed, suspendRepairs;
	private int owner, fleetPointCost;
	/**
	 * The max CR is fixed at 0.7 and has no setter, whereas the game works it out from the
	 * member's stats.
	 */
	private float cr = 0.7f, maxCR = 0.7f, hullFraction = 1f;

	public FleetMember(FleetMemberType type, String specId, ShipVariantAPI variant) {
		this.type = type;
		this.specId = specId;
		this.variant = variant;
		ShipHullSpecAPI hull = getHullSpec();
		shipName = hull != null ? hull.getHullName() : specId;
		if (hull instanceof HullSpec) fleetPointCost = ((HullSpec) hull).fleetPoints;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getSpecId() {
		return specId;
	}

	@Override
	public FleetMemberType getType() {
		return type;
	}

	@Override
	public boolean isFighterWing() {
		return type == FleetMemberType.FIGHTER_WING;
	}

	@Override
	public String getShipName() {
		return shipName;
	}

	@Override
	public ShipVariantAPI getVariant() {
		return variant;
	}

	@Override
	public ShipHullSpecAPI getHullSpec() {
		return variant instanceof ShipVariant ? ((ShipVariant) variant).getHullSpec() : null;
	}

	@Override
	public MutableShipStatsAPI getStats() {
		return stats;
	}

	@Override
	public FleetDataAPI getFleetData() {
		return fleetData;
	}

	void setFleetData(FleetData fleetData) {
		this.fleetData = fleetData;
	}

	@Override
	public PersonAPI getCaptain() {
		return captain;
	}

	@Override
	public void setCaptain(PersonAPI captain) {
		this.captain = captain;
	}

	@Override
	public PersonAPI getFleetCommander() {
		return fleetData == null || fleetData.getFleet() == null ? null : fleetData.getFleet().getCommander();
	}

	public boolean isFlagship() {
		return flagship;
	}

	@Override
	public void setFlagship(boolean flagship) {
		this.flagship = flagship;
	}

	@Override
	public int getOwner() {
		return owner;
	}

	@Override
	public void setOwner(int owner) {
		this.owner = owner;
	}

	public boolean isAlly() {
		return ally;
	}

	@Override
	public void setAlly(boolean ally) {
		this.ally = ally;
	}

	@Override
	public boolean isMothballed() {
		return mothballed;
	}

	@Override
	public RepairTrackerAPI getRepairTracker() {
		return this;
	}

	@Override
	public FleetMemberStatusAPI getStatus() {
		return this;
	}

	/** Deploying it costs its hull's fleet points. */
	@Override
	public float getDeploymentPointsCost() {
		return fleetPointCost;
	}

	@Override
	public int getFleetPointCost() {
		return fleetPointCost;
	}

	@Override
	public float getCargoCapacity() {
		return getHullSpec() instanceof HullSpec ? hullModStats().getCargoMod().computeEffective(((HullSpec) getHullSpec()).cargo) : 0f;
	}

	public float getFuelCapacity() {
		return getHullSpec() instanceof HullSpec ? hullModStats().getMod("fuelMod").computeEffective(((HullSpec) getHullSpec()).fuel) : 0f;
	}

	/** Fresh stats with each hull mod of the variant applied (its effect before ship creation). */
	private ShipStats hullModStats() {
		ShipStats s = new ShipStats(null);
		for (String id : variant.getHullMods()) {
			HullModSpecAPI mod = Global.getSettings().getHullModSpec(id);
			if (mod != null) mod.getEffect().applyEffectsBeforeShipCreation(getHullSpec().getHullSize(), s, id);
		}
		return s;
	}

	@Override
	public float getCR() {
		return cr;
	}

	@Override
	public void setCR(float cr) {
		this.cr = cr;
	}

	@Override
	public float getMaxCR() {
		return maxCR;
	}

	@Override
	public void setMothballed(boolean mothballed) {
		this.mothballed = mothballed;
	}

	@Override
	public void setCrashMothballed(boolean crashMothballed) {
		this.crashMothballed = crashMothballed;
	}

	/**
	 * This is always false, since nothing here ever sets it; in the game the player can suspend a
	 * ship's repairs.
	 */
	@Override
	public boolean isSuspendRepairs() {
		return suspendRepairs;
	}

	/** How far the hull is repaired, 0 to 1. */
	@Override
	public float computeRepairednessFraction() {
		return hullFraction;
	}

	/** Repairs the hull and CR the fraction of the way to full. */
	@Override
	public void performRepairsFraction(float fraction) {
		repairFraction(fraction);
		cr += (maxCR - cr) * fraction;
	}

	public float getHullFraction() {
		return hullFraction;
	}

	public void setHullFraction(float fraction) {
		hullFraction = fraction;
	}

	/** Below full hull or full CR. */
	@Override
	public boolean needsRepairs() {
		return hullFraction < 1f || cr < maxCR;
	}

	@Override
	public void repairFraction(float fraction) {
		hullFraction = Math.min(1f, hullFraction + (1f - hullFraction) * fraction);
	}

	@Override
	public String toString() {
		return "FleetMember[" + specId + "]";
	}
}
