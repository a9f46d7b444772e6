// Engine stand-in: a drone launcher ship system, with the orders its drones follow.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public class DroneLauncherSystem extends ShipSystem implements DroneLauncherShipSystemAPI {
	private DroneOrders orders = DroneOrders.DEPLOY;

	public DroneLauncherSystem(String id, String name, ShipAPI ship) {
		super(id, name, ship);
	}

	public DroneOrders getDroneOrders() { return orders; }
	public void setDroneOrders(DroneOrders orders) { this.orders = orders; }
}
