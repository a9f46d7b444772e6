// Engine stand-in: a ship's flux, current and hard, capped by the ship's capacity stat; an
// overload lasts the duration that is set.
package com.fs.starfarer.combat.entities;

import com.fs.starfarer.api.combat.FluxTrackerAPI;

public class FluxTracker implements FluxTrackerAPI {
	private final Ship ship;
	private float flux, hardFlux, overloadTime, ventTime;

	public FluxTracker(Ship ship) {
		this.ship = ship;
	}

	public float getCurrFlux() { return flux; }
	public float getMaxFlux() { return ship.getMutableStats().getFluxCapacity().getModifiedValue(); }
	public void setCurrFlux(float flux) { this.flux = Math.max(0f, Math.min(getMaxFlux(), flux)); hardFlux = Math.min(hardFlux, this.flux); }
	public void setHardFlux(float flux) { hardFlux = Math.max(0f, Math.min(this.flux, flux)); }
	public void increaseFlux(float amount, boolean hard) { setCurrFlux(flux + amount); if (hard) setHardFlux(hardFlux + amount); }
	public void decreaseFlux(float amount) { setCurrFlux(flux - amount); }
	public boolean isOverloaded() { return overloadTime > 0; }
	public boolean isVenting() { return ventTime > 0; }
	public boolean isOverloadedOrVenting() { return isOverloaded() || isVenting(); }
	public void setOverloadDuration(float duration) { overloadTime = duration; }
	public void setVentDuration(float duration) { ventTime = duration; }

	/**
	 * This only counts the overload and vent timers down and never lowers flux; the engine's ships
	 * shed flux each frame through dissipation.
	 */
	public void advance(float amount) {
		overloadTime = Math.max(0f, overloadTime - amount);
		ventTime = Math.max(0f, ventTime - amount);
	}
}
