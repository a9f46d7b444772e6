// Host stand-in: the host's debug switches the mod reads; all off.
package com.fs.starfarer.api.impl.campaign;

public class DebugFlags {
	public static boolean FAST_PATROL_SPAWN = false;
	public static boolean RAID_DEBUG = false;
}
