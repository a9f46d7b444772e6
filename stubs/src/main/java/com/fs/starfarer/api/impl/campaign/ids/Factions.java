// Host stand-in: the host's Factions id constants the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

public class Factions {
	public static final String INDEPENDENT = "independent";
	public static final String PIRATES = "pirates";
	public static final String PLAYER = "player";
}
