// Host stand-in: a market's demand of one commodity.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.MutableStat;

public interface MarketDemandAPI {
	MutableStat getDemand();
}
