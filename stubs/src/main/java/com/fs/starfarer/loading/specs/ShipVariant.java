// Engine stand-in: a variant: its hull, hull mods (plain, permanent, built-in S-mods), the weapon
// in each slot, weapon groups, wings, capacitors and vents, and its station modules' variants.
package com.fs.starfarer.loading.specs;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShipVariant implements ShipVariantAPI {
	public final String variantId;
	public ShipHullSpecAPI hullSpec;
	public final Set<String> hullMods = new LinkedHashSet<>(), permaMods = new LinkedHashSet<>(), sMods = new LinkedHashSet<>();
	public final Map<String, String> weapons = new LinkedHashMap<>();
	public final List<WeaponGroupSpec> weaponGroups = new ArrayList<>();
	public final List<String> wings = new ArrayList<>();
	/** The variant of the station module in each module slot. */
	public final Map<String, String> moduleVariants = new LinkedHashMap<>();
	public int fluxCapacitors, fluxVents, unusedOP;

	public ShipVariant(String variantId, ShipHullSpecAPI hullSpec) {
		this.variantId = variantId;
		this.hullSpec = hullSpec;
	}

	public ShipHullSpecAPI getHullSpec() { return hullSpec; }
	public void setHullSpecAPI(ShipHullSpecAPI hullSpec) { this.hullSpec = hullSpec; }
	public Collection<String> getHullMods() { return hullMods; }
	public Set<String> getPermaMods() { return permaMods; }
	public Set<String> getSMods() { return sMods; }
	public boolean hasHullMod(String id) { return hullMods.contains(id); }
	public void addMod(String id) { hullMods.add(id); }
	public void removeMod(String id) { hullMods.remove(id); permaMods.remove(id); sMods.remove(id); }
	public Collection<String> getFittedWeaponSlots() { return weapons.keySet(); }
	public String getWeaponId(String slotId) { return weapons.get(slotId); }
	public List<WeaponGroupSpec> getWeaponGroups() { return weaponGroups; }
	public List<String> getWings() { return wings; }
	public int getNumFluxCapacitors() { return fluxCapacitors; }
	public int getNumFluxVents() { return fluxVents; }
	/**
	 * Ignores the stats and gives the stored unusedOP, unlike the game, which works it out from
	 * the hull and its fitting.
	 */
	public int getUnusedOP(MutableCharacterStatsAPI stats) { return unusedOP; }

	/** A copy with its own sets, lists and maps: the variant a fleet member gets of its own. */
	public ShipVariant copy() {
		ShipVariant c = new ShipVariant(variantId, hullSpec);
		c.hullMods.addAll(hullMods);
		c.permaMods.addAll(permaMods);
		c.sMods.addAll(sMods);
		c.weapons.putAll(weapons);
		c.weaponGroups.addAll(weaponGroups);
		c.wings.addAll(wings);
		c.moduleVariants.putAll(moduleVariants);
		c.fluxCapacitors = fluxCapacitors;
		c.fluxVents = fluxVents;
		c.unusedOP = unusedOP;
		return c;
	}
}
