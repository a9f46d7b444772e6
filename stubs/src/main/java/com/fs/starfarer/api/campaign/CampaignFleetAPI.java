// Host stand-in: a fleet in the campaign.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Script;
import com.fs.starfarer.api.campaign.listeners.FleetEventListener;
import com.fs.starfarer.api.characters.AbilityPlugin;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.procgen.SalvageEntityGenDataSpec.DropData;

import java.util.List;

public interface CampaignFleetAPI extends SectorEntityToken {
	void setId(String id);

	void setFaction(String factionId, boolean includeCaptains);

	FleetDataAPI getFleetData();

	CargoAPI getCargo();

	FleetMemberAPI getFlagship();

	List<FleetMemberAPI> getMembersWithFightersCopy();

	PersonAPI getCommander();

	void setCommander(PersonAPI commander);

	float getFleetPoints();

	int getFleetSizeCount();

	void addAssignment(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays);

	void addAssignmentAtStart(FleetAssignment assignment, SectorEntityToken target, float maxDurationInDays, Script onCompletion);

	FleetAssignmentDataAPI getCurrentAssignment();

	List<FleetAssignmentDataAPI> getAssignmentsCopy();

	void clearAssignments();

	void addAbility(String id);

	AbilityPlugin getAbility(String id);

	void clearAbilities();

	void addEventListener(FleetEventListener listener);

	void removeEventListener(FleetEventListener listener);

	void setAI(CampaignFleetAIAPI ai);

	void setStationMode(Boolean stationMode);

	MutableStat getDetectedRangeMod();

	List<DropData> getDropRandom();

	List<DropData> getDropValue();

	void despawn();

	void despawn(CampaignEventListener.FleetDespawnReason reason, Object param);

	boolean isDespawning();
}
