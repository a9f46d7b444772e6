// Host stand-in: a commodity on a market: what is available and what is demanded.
package com.fs.starfarer.api.campaign.econ;

public interface CommodityOnMarketAPI {
	String getId();

	int getAvailable();

	MarketDemandAPI getDemand();
}
