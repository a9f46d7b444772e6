// Host stand-in: the host's derelict ship entity; the mod describes the wreck it adds.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special.ShipRecoverySpecial;

public class DerelictShipEntityPlugin {
	public static class DerelictShipData {
		public ShipRecoverySpecial.PerShipData ship;
		public boolean canHaveExtraCargo;

		public DerelictShipData(ShipRecoverySpecial.PerShipData ship, boolean canHaveExtraCargo) {
			this.ship = ship;
			this.canHaveExtraCargo = canHaveExtraCargo;
		}
	}
}
