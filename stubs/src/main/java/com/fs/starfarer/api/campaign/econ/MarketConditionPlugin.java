// Host stand-in: the plugin of a market condition. The host calls init, apply, unapply and advance.
package com.fs.starfarer.api.campaign.econ;

public interface MarketConditionPlugin {
	void init(MarketAPI market, MarketConditionAPI condition);

	void apply(String id);

	void unapply(String id);

	void advance(float amount);
}
