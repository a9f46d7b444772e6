// Host stand-in: the host's older fleet factory; the mod uses its patrol types.
package com.fs.starfarer.api.impl.campaign.fleets;

public class FleetFactory {
	public enum PatrolType {
		FAST("patrolSmall"), COMBAT("patrolMedium"), HEAVY("patrolLarge");

		private final String fleetType;

		PatrolType(String fleetType) {
			this.fleetType = fleetType;
		}

		public String getFleetType() {
			return fleetType;
		}
	}
}
