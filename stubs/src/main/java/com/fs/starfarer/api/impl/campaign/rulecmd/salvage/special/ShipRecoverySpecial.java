// Host stand-in: the host's ship-recovery salvage special: which ship and in what state.
package com.fs.starfarer.api.impl.campaign.rulecmd.salvage.special;

public class ShipRecoverySpecial {
	public enum ShipCondition {
		WRECKED
	}

	public static class PerShipData {
		public String variantId;
		public ShipCondition condition;

		public PerShipData(String variantId, ShipCondition condition) {
			this.variantId = variantId;
			this.condition = condition;
		}
	}
}
