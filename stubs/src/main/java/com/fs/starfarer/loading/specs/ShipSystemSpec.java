// Engine stand-in: a ship system's spec: its id, name, the class names of its stats script and AI
// script, its timings and charges, and its type (DRONE_LAUNCHER makes a drone launcher system, with
// its drones).
package com.fs.starfarer.loading.specs;

public class ShipSystemSpec {
	public final String id;
	public String name, statsScript, aiScript, type = "";
	public float inDuration, activeDuration, outDuration, cooldown;
	public int ammo = -1;
	/** A drone launcher's drones: the variant, how many it keeps out, seconds between launches. */
	public String droneVariant;
	public int maxDrones;
	public float launchDelay;

	public ShipSystemSpec(String id) {
		this.id = id;
		this.name = id;
	}
}
