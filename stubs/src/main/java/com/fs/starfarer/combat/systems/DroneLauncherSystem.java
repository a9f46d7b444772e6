// Engine stand-in: a drone launcher ship system, with the orders its drones follow. While the
// orders are DEPLOY it launches its spec's drone variant, one each launch delay, until its spec's
// count of drones is out: each drone beside the mothership, flown by the engine's drone AI. Using
// the system switches the orders between DEPLOY and RECALL.
package com.fs.starfarer.combat.systems;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.DroneLauncherShipSystemAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.combat.CombatEngine;
import com.fs.starfarer.combat.ai.system.drones.DroneAI;
import com.fs.starfarer.combat.entities.Ship;
import com.fs.starfarer.loading.specs.ShipSystemSpec;

import java.util.ArrayList;
import java.util.List;

public class DroneLauncherSystem extends ShipSystem implements DroneLauncherShipSystemAPI {
	private final ShipSystemSpec spec;
	private final List<ShipAPI> drones = new ArrayList<>();
	private DroneOrders orders = DroneOrders.DEPLOY;
	private float sinceLaunch = Float.MAX_VALUE; // the first drone is due at once

	public DroneLauncherSystem(ShipSystemSpec spec, ShipAPI ship) {
		super(spec.id, spec.name, ship);
		this.spec = spec;
	}

	public DroneOrders getDroneOrders() { return orders; }
	public void setDroneOrders(DroneOrders orders) { this.orders = orders; }
	/** The live drones it launched. */
	public List<ShipAPI> getDrones() { return drones; }

	@Override
	public boolean activate() {
		if (!super.activate()) return false;
		orders = orders == DroneOrders.DEPLOY ? DroneOrders.RECALL : DroneOrders.DEPLOY;
		return true;
	}

	/** The cycle, then a drone launched at the rim of the mothership's collision circle, ahead of it, when one is due. */
	@Override
	public void advance(float amount) {
		super.advance(amount);
		drones.removeIf(d -> !d.isAlive());
		sinceLaunch += amount;
		if (orders != DroneOrders.DEPLOY || spec.droneVariant == null || drones.size() >= spec.maxDrones || sinceLaunch < spec.launchDelay) return;
		sinceLaunch = 0f;
		CombatEngine engine = (CombatEngine) Global.getCombatEngine();
		Ship drone = engine.createShip(Global.getSettings().getVariant(spec.droneVariant), null, ship.getOwner());
		double facing = Math.toRadians(ship.getFacing());
		drone.getLocation().set(ship.getLocation().x + (float) Math.cos(facing) * ship.getCollisionRadius(),
				ship.getLocation().y + (float) Math.sin(facing) * ship.getCollisionRadius());
		drone.setFacing(ship.getFacing());
		drone.getVelocity().set(ship.getVelocity());
		drone.setDrone(true);
		drone.setShipAI(new DroneAI(drone, ship));
		engine.addEntity(drone);
		drones.add(drone);
	}
}
