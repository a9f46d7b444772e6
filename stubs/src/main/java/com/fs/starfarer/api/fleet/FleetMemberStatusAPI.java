// Host stand-in: a fleet member's hull damage.
package com.fs.starfarer.api.fleet;

public interface FleetMemberStatusAPI {
	boolean needsRepairs();

	void repairFraction(float fraction);
}
