// Host stand-in: the visual panel of the interaction dialog (portraits, planet, ship).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public interface VisualPanelAPI {
	void showPersonInfo(PersonAPI person);

	void showPersonInfo(PersonAPI person, boolean minimalMode);

	void showSecondPerson(PersonAPI person);

	void hideFirstPerson();

	void hideSecondPerson();

	void hideThirdPerson();

	void showFirstPerson();

	void showFleetMemberInfo(FleetMemberAPI member);

	void showPlanetInfo(SectorEntityToken planet);
}
