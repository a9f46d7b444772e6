// Host stand-in: what a fleet is told to do.
package com.fs.starfarer.api.campaign;

public enum FleetAssignment {
	ATTACK_LOCATION, DEFEND_LOCATION, GO_TO_LOCATION, ORBIT_AGGRESSIVE, ORBIT_PASSIVE, RAID_SYSTEM
}
