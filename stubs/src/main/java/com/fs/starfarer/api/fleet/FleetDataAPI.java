// Host stand-in: the members and officers of a fleet.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

public interface FleetDataAPI {
	CampaignFleetAPI getFleet();

	void addFleetMember(FleetMemberAPI member);

	void removeFleetMember(FleetMemberAPI member);

	List<FleetMemberAPI> getMembersListCopy();

	List<FleetMemberAPI> getMembersListWithFightersCopy();

	/** The members at the start of the last battle. */
	List<FleetMemberAPI> getSnapshot();

	void addOfficer(PersonAPI officer);

	float getMinCrew();

	void sort();
}
