// Engine stand-in: a submarket: its cargo and plugin.
package com.fs.starfarer.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketPlugin;
import com.fs.starfarer.campaign.Cargo;

public class Submarket implements SubmarketAPI {
	private final String specId;
	private final Cargo cargo = new Cargo(true);
	private final SubmarketPlugin plugin;

	public Submarket(String specId, SubmarketPlugin plugin) {
		this.specId = specId;
		this.plugin = plugin;
	}

	public String getSpecId() {
		return specId;
	}

	@Override
	public CargoAPI getCargo() {
		return cargo;
	}

	@Override
	public SubmarketPlugin getPlugin() {
		return plugin;
	}
}
