// Host stand-in: a hull's spec, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.WeaponSlotAPI;

import java.util.List;

public interface ShipHullSpecAPI {
	interface EngineSpecAPI {
		float getAcceleration();
	}

	String getHullId();

	String getBaseHullId();

	ShipHullSpecAPI getBaseHull();

	String getHullName();

	String getHullNameWithDashClass();

	String getDesignation();

	ShipAPI.HullSize getHullSize();

	boolean hasTag(String tag);

	float getArmorRating();

	float getFluxDissipation();

	float getCargo();

	float getSuppliesPerMonth();

	EngineSpecAPI getEngineSpec();

	List<WeaponSlotAPI> getAllWeaponSlotsCopy();
}
