// Host stand-in: one assignment of a fleet.
package com.fs.starfarer.api.campaign;

public interface FleetAssignmentDataAPI {
	FleetAssignment getAssignment();

	SectorEntityToken getTarget();
}
