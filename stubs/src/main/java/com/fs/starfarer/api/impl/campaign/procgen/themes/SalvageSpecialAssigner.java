// Host stand-in: makes the salvage special of an entity.
package com.fs.starfarer.api.impl.campaign.procgen.themes;

import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.impl.campaign.DerelictShipEntityPlugin;

import java.util.Random;

public class SalvageSpecialAssigner {
	public static class ShipRecoverySpecialCreator {
		protected Random random;
		protected int minShips, maxShips;
		protected boolean wrecked;

		public ShipRecoverySpecialCreator(Random random, int minShips, int maxShips, boolean wrecked, Object derelictType, Object factionPicker) {
			this.random = random;
			this.minShips = minShips;
			this.maxShips = maxShips;
			this.wrecked = wrecked;
		}

		/** The derelict's own ship (its "$pluginParams"), to be recovered; null for an entity that is no derelict. */
		public Object createSpecial(SectorEntityToken entity, Object context) {
			Object params = entity.getMemoryWithoutUpdate().get("$pluginParams");
			return params instanceof DerelictShipEntityPlugin.DerelictShipData ? ((DerelictShipEntityPlugin.DerelictShipData) params).ship : null;
		}
	}
}
