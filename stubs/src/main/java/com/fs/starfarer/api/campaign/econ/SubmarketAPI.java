// Host stand-in: a submarket (storage, open market, ...).
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;

public interface SubmarketAPI {
	CargoAPI getCargo();

	SubmarketPlugin getPlugin();
}
