// Host stand-in: the host's raid and bombard command; the mod only names the data of a finished action.
package com.fs.starfarer.api.impl.campaign.rulecmd.salvage;

public class MarketCMD {
	public static class TempData {
	}
}
