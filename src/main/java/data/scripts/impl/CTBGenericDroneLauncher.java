/*
 * Contract for a launcher that tracks its child drones with their repair AI and is told when a bay
 * reports idle.
 */
package data.scripts.impl;

import com.fs.starfarer.api.combat.ShipAPI;

import data.scripts.ships.ai.CTBRepairDroneAI;

import java.util.Set;

public interface CTBGenericDroneLauncher {

	void IdleReported(ShipAPI launcher, ShipAPI bay);

	void addChild(ShipAPI child, CTBRepairDroneAI ai);

	void removeChild(ShipAPI child);

	Set<ShipAPI> getAllChilds();

}
