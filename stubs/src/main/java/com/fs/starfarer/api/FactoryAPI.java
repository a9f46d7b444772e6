// Host stand-in: the host's factory of campaign objects.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberType;

public interface FactoryAPI {
	CampaignFleetAPI createEmptyFleet(String factionId, String name, boolean aiMode);

	CargoAPI createCargo(boolean unlimitedStacks);

	FleetMemberAPI createFleetMember(FleetMemberType type, String variantOrWingId);

	PersonAPI createPerson();

	MarketAPI createMarket(String id, String name, int size);
}
