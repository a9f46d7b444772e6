/*
 * Hull mod that adds a flat 1000 to cargo capacity before ship creation and returns "1000" as
 * description parameter 0, null for other indexes; its combat advance does nothing.
 */
package data.hullmods;

import com.fs.starfarer.api.combat.BaseHullMod;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class CTBQueenBeeHullMod extends BaseHullMod {

	@Override
	public void advanceInCombat(ShipAPI ship, float amount) {
	}

	@Override
	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
		stats.getCargoMod().modifyFlat(id, 1000);
	}

	@Override
	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		if (index == 0) {
			return "1000";
		} else {
			return null;
		}
	}
}
