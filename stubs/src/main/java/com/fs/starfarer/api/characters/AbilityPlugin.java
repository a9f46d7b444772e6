// Host stand-in: a fleet ability (transponder, ...).
package com.fs.starfarer.api.characters;

public interface AbilityPlugin {
	String getId();

	void activate();

	boolean isActive();
}
