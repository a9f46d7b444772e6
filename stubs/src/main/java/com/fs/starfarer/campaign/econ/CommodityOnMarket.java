// Engine stand-in: a commodity on a market: the quantity available (what the market's industries
// supply plus what it gets from elsewhere) and the market's demand.
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.econ.CommodityOnMarketAPI;
import com.fs.starfarer.api.campaign.econ.Industry;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketDemandAPI;
import com.fs.starfarer.api.combat.MutableStat;

public class CommodityOnMarket implements CommodityOnMarketAPI {
	private final String id;
	private final MarketAPI market;
	private int imported;
	private final MutableStat demand = new MutableStat(0f);

	public CommodityOnMarket(String id, MarketAPI market) {
		this.id = id;
		this.market = market;
	}

	@Override
	public String getId() {
		return id;
	}

	/** The supply of the market's industries (each at least 0) plus what is imported. */
	@Override
	public int getAvailable() {
		float local = 0f;
		for (Industry industry : market.getIndustries()) local += Math.max(0f, industry.getSupply(id).getQuantity().getModifiedValue());
		return (int) local + imported;
	}

	/** What the market gets of the commodity from elsewhere. */
	public void setImported(int imported) {
		this.imported = imported;
	}

	@Override
	public MarketDemandAPI getDemand() {
		return () -> demand;
	}
}
