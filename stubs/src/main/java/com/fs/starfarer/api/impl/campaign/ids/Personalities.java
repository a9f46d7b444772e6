// Host stand-in: the host's Personalities id constants the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

public class Personalities {
	public static final String AGGRESSIVE = "aggressive";
}
