// Host stand-in: stats and bonuses by id, created on first use.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.StatBonus;

public interface DynamicStatsAPI {
	MutableStat getStat(String id);

	StatBonus getMod(String id);
}
