// Engine stand-in: the dialog's visual panel: who and what it shows.
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.VisualPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class VisualPanel implements VisualPanelAPI {
	public PersonAPI firstPerson, secondPerson;
	public boolean firstShown, secondShown, thirdShown;
	public FleetMemberAPI member;
	public SectorEntityToken planet;

	@Override
	public void showPersonInfo(PersonAPI person) {
		showPersonInfo(person, false);
	}

	/**
	 * minimalMode is ignored here; the game shows less about the person in it.
	 */
	@Override
	public void showPersonInfo(PersonAPI person, boolean minimalMode) {
		firstPerson = person;
		firstShown = true;
	}

	@Override
	public void showSecondPerson(PersonAPI person) {
		secondPerson = person;
		secondShown = true;
	}

	@Override
	public void hideFirstPerson() {
		firstShown = false;
	}

	@Override
	public void hideSecondPerson() {
		secondShown = false;
	}

	@Override
	public void hideThirdPerson() {
		thirdShown = false;
	}

	@Override
	public void showFirstPerson() {
		firstShown = true;
	}

	@Override
	public void showFleetMemberInfo(FleetMemberAPI member) {
		this.member = member;
	}

	@Override
	public void showPlanetInfo(SectorEntityToken planet) {
		this.planet = planet;
	}
}
