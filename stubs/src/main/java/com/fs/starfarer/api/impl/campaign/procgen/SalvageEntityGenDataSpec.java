// Host stand-in: the host's salvage tables; the mod passes their drop entries along.
package com.fs.starfarer.api.impl.campaign.procgen;

public class SalvageEntityGenDataSpec {
	public static class DropData {
	}
}
