// Host stand-in: the host's Ranks id constants the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

public class Ranks {
	public static final String POST_UNKNOWN = "unknown";
	public static final String UNKNOWN = "unknown";
}
