// Host stand-in: the host's Tags id constants the mod reads.
package com.fs.starfarer.api.impl.campaign.ids;

public class Tags {
	public static final String OBJECTIVE = "objective";
	public static final String STABLE_LOCATION = "stable_location";
	public static final String THEME_CORE_UNPOPULATED = "theme_core_unpopulated";
	public static final String THEME_MISC = "theme_misc";
	public static final String THEME_MISC_SKIP = "theme_misc_skip";
	public static final String THEME_REMNANT_DESTROYED = "theme_remnant_destroyed";
	public static final String THEME_REMNANT_NO_FLEETS = "theme_remnant_no_fleets";
	public static final String THEME_RUINS = "theme_ruins";
	public static final String THEME_SPECIAL = "theme_special";
}
