// Host stand-in: an industry of a market. The host calls init, apply, unapply and advance.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.MutableStat;

public interface Industry {
	enum IndustryTooltipMode {
		NORMAL, ADD_INDUSTRY
	}

	void init(String id, MarketAPI market);

	String getId();

	void apply();

	void unapply();

	void advance(float amount);

	void notifyBeingRemoved(MarketAPI.MarketInteractionMode mode, boolean forUpgrade);

	boolean isFunctional();

	String getNameForModifier();

	MutableStat getUpkeep();

	MutableCommodityQuantity getDemand(String commodityId);

	MutableCommodityQuantity getSupply(String commodityId);

	void setSpecialItem(com.fs.starfarer.api.campaign.SpecialItemData item);
}
