// Host stand-in: the base of a market condition's plugin.
package com.fs.starfarer.api.impl.campaign.econ;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;
import com.fs.starfarer.api.ui.TooltipMakerAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseMarketConditionPlugin implements MarketConditionPlugin {
	protected MarketAPI market;
	protected MarketConditionAPI condition;

	@Override
	public void init(MarketAPI market, MarketConditionAPI condition) {
		this.market = market;
		this.condition = condition;
	}

	@Override
	public void apply(String id) {
	}

	@Override
	public void unapply(String id) {
	}

	@Override
	public void advance(float amount) {
	}

	public String getModId() {
		return "cond_" + condition.getId();
	}

	public String getName() {
		return condition.getName();
	}

	/** The stand-in's descriptions have no tokens: an empty map to add to. */
	public Map<String, String> getTokenReplacements() {
		return new LinkedHashMap<>();
	}

	protected void createTooltipAfterDescription(TooltipMakerAPI tooltip, boolean expanded) {
	}
}
