// Host stand-in: an industry's supply or demand of one commodity.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.MutableStat;

public class MutableCommodityQuantity {
	private final String commodityId;
	private final MutableStat quantity = new MutableStat(0f);

	public MutableCommodityQuantity(String commodityId) {
		this.commodityId = commodityId;
	}

	public String getCommodityId() {
		return commodityId;
	}

	public MutableStat getQuantity() {
		return quantity;
	}
}
