// Host stand-in: a ship's flux, handed out by the host.
package com.fs.starfarer.api.combat;

public interface FluxTrackerAPI {
	float getCurrFlux();

	void setCurrFlux(float flux);

	void setHardFlux(float flux);

	float getMaxFlux();

	void increaseFlux(float amount, boolean hardFlux);

	void decreaseFlux(float amount);

	boolean isOverloaded();

	boolean isVenting();

	boolean isOverloadedOrVenting();

	void setOverloadDuration(float duration);
}
