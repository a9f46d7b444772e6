// Host stand-in: the base of a mod plugin; the host calls these at the points of the game's life.
package com.fs.starfarer.api;

import com.fs.starfarer.api.combat.AutofireAIPlugin;
import com.fs.starfarer.api.combat.MissileAIPlugin;
import com.fs.starfarer.api.combat.MissileAPI;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.WeaponAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class BaseModPlugin {
	public void onApplicationLoad() throws Exception {
	}

	public void onNewGame() {
	}

	public void onNewGameAfterEconomyLoad() {
	}

	public void onGameLoad(boolean newGame) {
	}

	/** The mod's AI for a missile the engine launches; null leaves the engine's own. */
	public MissileAIPlugin pickMissileAI(MissileAPI missile, ShipAPI launchingShip) {
		return null;
	}

	/** The mod's autofire AI for a weapon the engine creates; null leaves the engine's own. */
	public AutofireAIPlugin pickWeaponAutofireAI(WeaponAPI weapon) {
		return null;
	}

	/** The mod's AI for a ship the engine creates; null leaves the engine's own. */
	public ShipAIPlugin pickShipAI(FleetMemberAPI member, ShipAPI ship) {
		return null;
	}
}
