// Host stand-in: the sector's economy: its markets.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.StarSystemAPI;

import java.util.List;

public interface EconomyAPI {
	void addMarket(MarketAPI market, boolean withJunkAndChatter);

	List<MarketAPI> getMarketsCopy();

	List<MarketAPI> getMarkets(LocationAPI location);

	List<StarSystemAPI> getStarSystemsWithMarkets();

	boolean isSimMode();
}
