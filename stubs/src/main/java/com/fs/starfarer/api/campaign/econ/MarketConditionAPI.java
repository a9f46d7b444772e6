// Host stand-in: a condition of a market.
package com.fs.starfarer.api.campaign.econ;

public interface MarketConditionAPI {
	String getId();

	String getName();

	boolean isSurveyed();

	void setSurveyed(boolean surveyed);

	MarketConditionPlugin getPlugin();
}
