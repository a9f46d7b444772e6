// Engine stand-in: the members and officers of a fleet, and the snapshot of its members taken
// when a battle starts. A member taken out keeps its last fleet data, as the host's does.
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FleetData implements FleetDataAPI {
	private final CampaignFleetAPI fleet;
	private final List<FleetMemberAPI> members = new ArrayList<>();
	private final List<PersonAPI> officers = new ArrayList<>();
	private List<FleetMemberAPI> snapshot = new ArrayList<>();
	private float minCrew;

	public FleetData(CampaignFleetAPI fleet) {
		this.fleet = fleet;
	}

	@Override
	public CampaignFleetAPI getFleet() {
		return fleet;
	}

	@Override
	public void addFleetMember(FleetMemberAPI member) {
		if (members.contains(member)) return;
		if (member.getFleetData() instanceof FleetData && member.getFleetData() != this) member.getFleetData().removeFleetMember(member);
		members.add(member);
		if (member instanceof FleetMember) ((FleetMember) member).setFleetData(this);
	}

	@Override
	public void removeFleetMember(FleetMemberAPI member) {
		members.remove(member);
	}

	/** The ships, not the fighter wings. */
	@Override
	public List<FleetMemberAPI> getMembersListCopy() {
		List<FleetMemberAPI> list = new ArrayList<>();
		for (FleetMemberAPI m : members) if (!m.isFighterWing()) list.add(m);
		return list;
	}

	@Override
	public List<FleetMemberAPI> getMembersListWithFightersCopy() {
		return new ArrayList<>(members);
	}

	@Override
	public List<FleetMemberAPI> getSnapshot() {
		return snapshot;
	}

	@Override
	public void addOfficer(PersonAPI officer) {
		if (!officers.contains(officer)) officers.add(officer);
	}

	public List<PersonAPI> getOfficers() {
		return officers;
	}

	@Override
	public float getMinCrew() {
		// minCrew is never set, so this is always 0 here; the game gives the crew the fleet's
		// ships need.
		return minCrew;
	}

	/** The flagship first, then the ships before the fighter wings; otherwise in the order added. */
	@Override
	public void sort() {
		members.sort(Comparator.comparingInt((FleetMemberAPI m) -> m instanceof FleetMember && ((FleetMember) m).isFlagship() ? 0 : 1)
				.thenComparingInt(m -> m.isFighterWing() ? 1 : 0));
	}

	/** The member marked flagship, or else the first ship. */
	public FleetMemberAPI getFlagship() {
		for (FleetMemberAPI m : members) if (m instanceof FleetMember && ((FleetMember) m).isFlagship()) return m;
		for (FleetMemberAPI m : members) if (!m.isFighterWing()) return m;
		return null;
	}
}
