// Engine stand-in: the host's factory of cargo, fleet members, people, markets and fleets.
// A fleet member gets its own copy of its variant from the settings (a wing's, of its wing spec's);
// an id that no loaded spec holds throws, as the host's factory does.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.FactoryAPI;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;
import com.fs.starfarer.api.loading.FighterWingSpecAPI;
import com.fs.starfarer.campaign.econ.Market;
import com.fs.starfarer.campaign.fleet.FleetMember;
import com.fs.starfarer.loading.specs.ShipVariant;
import com.fs.starfarer.loading.specs.WingSpec;

public class Factory implements FactoryAPI {
	private int fleets;

	@Override
	public CargoAPI createCargo(boolean unlimitedStacks) {
		return new Cargo(unlimitedStacks);
	}

	@Override
	public FleetMemberAPI createFleetMember(FleetMemberType type, String variantOrWingId) {
		String variantId = variantOrWingId;
		if (type == FleetMemberType.FIGHTER_WING) {
			FighterWingSpecAPI wing = Global.getSettings().getFighterWingSpec(variantOrWingId);
			if (!(wing instanceof WingSpec)) throw new RuntimeException("Fighter wing [" + variantOrWingId + "] not found");
			variantId = ((WingSpec) wing).variantId;
		}
		ShipVariantAPI variant = Global.getSettings().getVariant(variantId);
		if (!(variant instanceof ShipVariant)) throw new RuntimeException("Variant [" + variantId + "] not found");
		return new FleetMember(type, variantOrWingId, ((ShipVariant) variant).copy());
	}

	@Override
	public PersonAPI createPerson() {
		return new Person();
	}

	@Override
	public MarketAPI createMarket(String id, String name, int size) {
		return new Market(id, name, size);
	}

	@Override
	public Fleet createEmptyFleet(String factionId, String name, boolean aiMode) {
		return new Fleet("fleet_" + fleets++, name, factionId);
	}
}
