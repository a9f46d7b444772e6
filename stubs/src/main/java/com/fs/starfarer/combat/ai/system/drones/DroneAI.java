// Engine stand-in: the engine's drone AI: the default AI of a drone launched by a mothership's
// drone launcher system; it knows its mothership.
package com.fs.starfarer.combat.ai.system.drones;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.combat.ai.BasicShipAI;

public class DroneAI extends BasicShipAI {
	private final ShipAPI mothership;

	public DroneAI(ShipAPI drone, ShipAPI mothership) {
		super(drone, null);
		this.mothership = mothership;
	}

	public ShipAPI getMothership() {
		return mothership;
	}
}
