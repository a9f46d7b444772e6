// Host stand-in: a market's stats.
package com.fs.starfarer.api.campaign.econ;

public interface MutableMarketStatsAPI {
	DynamicStatsAPI getDynamic();
}
