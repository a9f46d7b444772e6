// Host stand-in: a ship system's stats script, implemented by the mod.
package com.fs.starfarer.api.plugins;

import com.fs.starfarer.api.combat.MutableShipStatsAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipSystemAPI;

/**
 * The game's interface also declares override methods, such as getUsesOverride, that are absent
 * here.
 */
public interface ShipSystemStatsScript {
	enum State {
		IDLE, IN, ACTIVE, OUT, COOLDOWN
	}

	class StatusData {
		public final String text;
		public final boolean isDebuff;

		public StatusData(String text, boolean isDebuff) {
			this.text = text;
			this.isDebuff = isDebuff;
		}
	}

	void apply(MutableShipStatsAPI stats, String id, State state, float effectLevel);

	void unapply(MutableShipStatsAPI stats, String id);

	StatusData getStatusData(int index, State state, float effectLevel);

	boolean isUsable(ShipSystemAPI system, ShipAPI ship);
}
