// Engine stand-in: a commodity on a market: the quantity available and the market's demand.
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketDemandAPI;
import com.fs.starfarer.api.combat.MutableStat;

public class CommodityOnMarket implements CommodityOnMarketAPI {
	private final String id;
	private int available;
	private final MutableStat demand = new MutableStat(0f);

	public CommodityOnMarket(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	@Override
	public MarketDemandAPI getDemand() {
		return () -> demand;
	}
}
