// Engine stand-in: a condition of a market, with its plugin (from market_conditions.csv).
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.econ.MarketConditionAPI;
import com.fs.starfarer.api.campaign.econ.MarketConditionPlugin;

public class MarketCondition implements MarketConditionAPI {
	private final String id, name;
	private boolean surveyed;
	private final MarketConditionPlugin plugin;

	public MarketCondition(String id, String name, MarketConditionPlugin plugin) {
		this.id = id;
		this.name = name;
		this.plugin = plugin;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isSurveyed() {
		return surveyed;
	}

	@Override
	public void setSurveyed(boolean surveyed) {
		this.surveyed = surveyed;
	}

	@Override
	public MarketConditionPlugin getPlugin() {
		return plugin;
	}
}
