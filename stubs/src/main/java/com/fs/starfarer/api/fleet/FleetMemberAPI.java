// Host stand-in: a member (ship or fighter wing) of a fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {
	String getId();

	FleetMemberType getType();

	boolean isFighterWing();

	String getShipName();

	ShipVariantAPI getVariant();

	ShipHullSpecAPI getHullSpec();

	MutableShipStatsAPI getStats();

	FleetDataAPI getFleetData();

	PersonAPI getCaptain();

	void setCaptain(PersonAPI captain);

	PersonAPI getFleetCommander();

	void setFlagship(boolean flagship);

	int getOwner();

	void setOwner(int owner);

	void setAlly(boolean ally);

	boolean isMothballed();

	boolean needsRepairs();

	RepairTrackerAPI getRepairTracker();

	FleetMemberStatusAPI getStatus();

	float getDeploymentPointsCost();

	float getCargoCapacity();

	int getFleetPointCost();
}
