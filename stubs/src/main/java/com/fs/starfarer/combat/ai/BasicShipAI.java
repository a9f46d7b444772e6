// Engine stand-in: the engine's default ship AI. It holds its config and flags and gives no
// commands of its own.
package com.fs.starfarer.combat.ai;

import com.fs.starfarer.api.combat.ShipAIConfig;
import com.fs.starfarer.api.combat.ShipAIPlugin;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;

public class BasicShipAI implements ShipAIPlugin {
	protected final ShipAPI ship;
	private final ShipAIConfig config;
	private final ShipwideAIFlags flags = new ShipwideAIFlags();
	private float doNotFireDelay;

	public BasicShipAI(ShipAPI ship, ShipAIConfig config) {
		this.ship = ship;
		this.config = config != null ? config : new ShipAIConfig();
	}

	public void setDoNotFireDelay(float amount) { doNotFireDelay = amount; }
	/**
	 * This does nothing in this stub; the engine's AI re-checks its situation when this is called.
	 */
	public void forceCircumstanceEvaluation() {}
	public void advance(float amount) { doNotFireDelay = Math.max(0f, doNotFireDelay - amount); }
	public boolean needsRefit() { return false; }
	public ShipwideAIFlags getAIFlags() { return flags; }
	public void cancelCurrentManeuver() {}
	public ShipAIConfig getConfig() { return config; }
}
