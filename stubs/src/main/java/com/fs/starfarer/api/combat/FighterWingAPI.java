// Host stand-in: a fighter wing in combat, handed out by the host.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.loading.FighterWingSpecAPI;

public interface FighterWingAPI {
	String getWingId();

	FighterWingSpecAPI getSpec();

	ShipAPI getSourceShip();
}
