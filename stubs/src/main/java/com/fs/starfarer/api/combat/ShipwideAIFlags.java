// Host stand-in: the flags a ship's AI raises, each with an optional custom value.
package com.fs.starfarer.api.combat;

import java.util.EnumMap;
import java.util.Map;

public class ShipwideAIFlags {
	public enum AIFlags {
		AVOIDING_BORDER, BACKING_OFF, BACK_OFF, HAS_INCOMING_DAMAGE, MAINTAINING_STRIKE_RANGE, MANEUVER_TARGET,
		OK_TO_CANCEL_SYSTEM_USE_TO_VENT, PURSUING, RUN_QUICKLY, SAFE_VENT, TURN_QUICKLY, WANTED_TO_SLOW_DOWN
	}

	private final Map<AIFlags, Object> flags = new EnumMap<>(AIFlags.class);

	/**
	 * No method here sets a flag, so in this stub hasFlag always gives false and getCustom null,
	 * unlike the game, whose AIs set flags.
	 */
	public boolean hasFlag(AIFlags flag) {
		return flags.containsKey(flag);
	}

	public Object getCustom(AIFlags flag) {
		return flags.get(flag);
	}
}
