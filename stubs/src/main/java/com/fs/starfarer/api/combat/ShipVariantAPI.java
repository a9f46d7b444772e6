// Host stand-in: a ship's variant (hull, hull mods, weapons), handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.loading.WeaponGroupSpec;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ShipVariantAPI {
	Collection<String> getHullMods();

	Set<String> getPermaMods();

	Set<String> getSMods();

	boolean hasHullMod(String id);

	void addMod(String id);

	void removeMod(String id);

	Collection<String> getFittedWeaponSlots();

	String getWeaponId(String slotId);

	List<WeaponGroupSpec> getWeaponGroups();

	List<String> getWings();

	int getNumFluxCapacitors();

	int getNumFluxVents();

	int getUnusedOP(MutableCharacterStatsAPI stats);

	void setHullSpecAPI(ShipHullSpecAPI hullSpec);
}
