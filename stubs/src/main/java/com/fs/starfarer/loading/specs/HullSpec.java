// Engine stand-in: a hull's spec. Fields hold the hull's values; the engine builds ships from them.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.combat.ShipAPI.HullSize;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.util.vector.Vector2f;

public class HullSpec implements ShipHullSpecAPI, ShipHullSpecAPI.EngineSpecAPI {
	public String hullId, hullName, designation = "", systemId, shieldType = "NONE";
	/** The system in the phase cloak's place (toggled by TOGGLE_SHIELD_OR_PHASE_CLOAK), if any. */
	public String phaseCloakId;
	public HullSpec baseHull;
	public HullSize hullSize = HullSize.FRIGATE;
	public final Set<String> tags = new HashSet<>(), builtInMods = new LinkedHashSet<>();
	public float hitpoints, armorRating, fluxCapacity, fluxDissipation, cargo, fuel, suppliesPerMonth, maxSpeed, acceleration,
			deceleration, maxTurnRate, turnAcceleration, collisionRadius, mass = 1f, shieldRadius, shieldArc;
	public final List<WeaponSlotAPI> weaponSlots = new ArrayList<>();
	/** What a ship of the hull costs of a fleet's combat points. */
	public int fleetPoints;
	/** Engines: each slot's flame and where it sits in the hull's frame (facing 0 along +x). */
	public final Map<EngineSlot, Vector2f> engineSlots = new LinkedHashMap<>();

	public HullSpec(String hullId, String hullName, HullSize hullSize) {
		this.hullId = hullId;
		this.hullName = hullName;
		this.hullSize = hullSize;
	}

	public String getHullId() { return hullId; }
	public String getBaseHullId() { return baseHull != null ? baseHull.hullId : hullId; }
	public ShipHullSpecAPI getBaseHull() { return baseHull; }
	public String getHullName() { return hullName; }
	public String getHullNameWithDashClass() { return hullName + "-class"; }
	public String getDesignation() { return designation; }
	public HullSize getHullSize() { return hullSize; }
	public boolean hasTag(String tag) { return tags.contains(tag); }
	public float getArmorRating() { return armorRating; }
	public float getFluxDissipation() { return fluxDissipation; }
	public float getCargo() { return cargo; }
	public float getSuppliesPerMonth() { return suppliesPerMonth; }
	public EngineSpecAPI getEngineSpec() { return this; }
	public float getAcceleration() { return acceleration; }
	public List<WeaponSlotAPI> getAllWeaponSlotsCopy() { return new ArrayList<>(weaponSlots); }

	public WeaponSlotAPI getWeaponSlot(String id) {
		for (WeaponSlotAPI slot : weaponSlots) if (slot.getId().equals(id)) return slot;
		return null;
	}
}
