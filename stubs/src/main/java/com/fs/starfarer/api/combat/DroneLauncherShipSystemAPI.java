// Host stand-in: a drone launcher ship system, handed out by the host.
package com.fs.starfarer.api.combat;

public interface DroneLauncherShipSystemAPI extends ShipSystemAPI {
	enum DroneOrders {
		DEPLOY, RECALL
	}

	DroneOrders getDroneOrders();
}
