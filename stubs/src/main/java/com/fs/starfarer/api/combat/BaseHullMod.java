// Host stand-in: the base of a hull mod. The engine calls these on the ships that carry the mod.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.loading.HullModSpecAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseHullMod {
	protected HullModSpecAPI spec;

	public void init(HullModSpecAPI spec) {
		this.spec = spec;
	}

	public boolean isSMod(ShipAPI ship) {
		return ship.getVariant().getSMods().contains(spec.getId());
	}

	public void applyEffectsBeforeShipCreation(ShipAPI.HullSize hullSize, MutableShipStatsAPI stats, String id) {
	}

	public void applyEffectsAfterShipCreation(ShipAPI ship, String id) {
	}

	public void advanceInCombat(ShipAPI ship, float amount) {
	}

	public void advanceInCampaign(FleetMemberAPI member, float amount) {
	}

	public boolean isApplicableToShip(ShipAPI ship) {
		return true;
	}

	public String getUnapplicableReason(ShipAPI ship) {
		return null;
	}

	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		return null;
	}

	public String getDescriptionParam(int index, ShipAPI.HullSize hullSize, ShipAPI ship) {
		return getDescriptionParam(index, hullSize);
	}

	public String getSModDescriptionParam(int index, ShipAPI.HullSize hullSize) {
		return null;
	}

	public void addPostDescriptionSection(TooltipMakerAPI tooltip, ShipAPI.HullSize hullSize, ShipAPI ship, float width, boolean isForModSpec) {
	}
}
