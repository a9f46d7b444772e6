// Host stand-in: the host's Industries id constants the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

public class Industries {
	public static final String HEAVYINDUSTRY = "heavyindustry";
	public static final String HIGHCOMMAND = "highcommand";
	public static final String MILITARYBASE = "militarybase";
	public static final String ORBITALWORKS = "orbitalworks";
	public static final String PATROLHQ = "patrolhq";
}
